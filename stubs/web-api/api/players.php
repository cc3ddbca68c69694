Stand-in for the game's web API players.php, the server status, served on 127.0.0.1 by build/start.sh
{"servers": [{"name": "Norvatia RP", "players1": "128", "maxPlayers": "500", "ping": "42"}]}
