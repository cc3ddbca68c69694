/*
 * Builds the launcher home screen: on view creation it reads the nickname from settings.ini under
 * the app's external files dir, wires the buttons and starts two Handler loops on the main thread.
 * One loop fetches players.php every 10 seconds and shows the first server's name, player count
 * and ping. The other cycles through the news items from noticia.json every 5 seconds, updating
 * the title, YouTube thumbnail and dots. Every request goes through one Volley queue, with URLs
 * built by apiUrl from the "api_url" preference. Nick edits are written back to the ini file on
 * each change, Play is refused while the nick is a placeholder, and onDestroyView cancels both
 * loops and stops the queue.
 */
package com.norvatia.game.launcher.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvatia.game.R;
import com.norvatia.game.launcher.MainActivity;
import com.norvatia.game.launcher.util.LauncherIdentity;
import com.norvatia.game.launcher.util.SnowfallView;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Written to the ini file whenever the field holds any placeholder text, and rejected by
     * isPlaceholderNick, so Play will not accept it.
     */
    private static final String DEFAULT_NICK_TEMPLATE = "Nick_Name";
    /**
     * Where the game's web API lives, unless the "api_url" preference points elsewhere.
     */
    private static final String DEFAULT_API_URL = "http://203.0.113.10/api/";
    /**
     * Each of these may be null if the layout lacks the id; every write to them is null-checked.
     */
    private TextView pingText, onlineCountTxt, serverNameTxt, newsTitleTxt;
    private EditText playerNickInput;
    private ImageView newsImage, backgroundImage;
    private LinearLayout dotsContainer;
    private SnowfallView snowfallView;
    private PlayerView homeVideoBackground;
    private ExoPlayer homeVideoPlayer;
    /**
     * apiUrl reads the "api_url" key from these preferences, so this must be set before any
     * request is built.
     */
    private SharedPreferences mPref;
    private RequestQueue requestQueue;
    private TextView userIdTxt;

    /**
     * Created when the fragment is constructed, so it posts to that thread's Looper;
     * updateRunnable reposts itself here every 10 s.
     */
    private Handler updateHandler = new Handler();
    private Runnable updateRunnable;

    private Handler newsHandler = new Handler();
    private Runnable newsRunnable;

    /**
     * Filled by fetchNewsData, which clears it before parsing, or appended to by
     * parseJsonFallback; newsRunnable reads it on each tick.
     */
    private List<JSONObject> newsList = new ArrayList<>();
    /**
     * Index of the next item to show; it wraps to 0 once it passes the end, so a refetched shorter
     * list stays in range.
     */
    private int currentNewsIndex = 0;
    /**
     * An empty value makes a click on the news card do nothing.
     */
    private String currentYoutubeUrl = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mPref and requestQueue must be set before setupSocialLinks, startAutoUpdate and
        // fetchNewsData run at the end, since all of them use apiUrl and the queue.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        requestQueue = Volley.newRequestQueue(requireContext());

        // --- TELA CHEIA (IMERSIVO) ---
        applyImmersiveMode();

        // --- INICIALIZAÇÃO DE COMPONENTES ---
        backgroundImage = view.findViewById(R.id.background_image);
        snowfallView = view.findViewById(R.id.home_snowfall);
        // onPause stops this animation and onResume starts it again.
        if (snowfallView != null) snowfallView.start();
        homeVideoBackground = view.findViewById(R.id.home_video_background);
        if (homeVideoBackground != null) {
            // Runs after backgroundImage is looked up, so it can show the fixed drawable; it hides
            // the video view rather than starting playback.
            startHomeBackgroundVideo();
        }
        playerNickInput = view.findViewById(R.id.player_nick_home);
        ImageButton btnSettingsHome = view.findViewById(R.id.btn_settings_home);
        ImageButton btnAccountStatusHome = view.findViewById(R.id.btn_account_status_home);
        newsTitleTxt = view.findViewById(R.id.news_card_text);
        newsImage = view.findViewById(R.id.news_card_image);
        dotsContainer = view.findViewById(R.id.news_dots_container);
        userIdTxt = view.findViewById(R.id.home_user_id);
        if (userIdTxt != null) {
            userIdTxt.setText(LauncherIdentity.getOrCreateUserId(requireContext()));
        }
        // --- LOGICA DO NICKNAME ---
        if (playerNickInput != null) {
            String savedNick = lerNomeDoPlayer();
            // An empty result (no file, no matching line, or a read error) counts as a placeholder
            // too, so the field starts empty and the user must type a real nick.
            if (isPlaceholderNick(savedNick)) {
                playerNickInput.setText("");
            } else {
                playerNickInput.setText(savedNick);
            }

            // Ao apertar o botão de enviar no teclado
            playerNickInput.setOnEditorActionListener((v, actionId, event) -> {
                // Enter from a hardware keyboard arrives with a non-null event; returning true
                // consumes the action, and false leaves other actions to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    playerNickInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(playerNickInput.getWindowToken(), 0);
                    }
                    // Restaura o imersivo após fechar o teclado
                    applyImmersiveMode();
                    return true;
                }
                return false;
            });

            // Salva conforme digita
            playerNickInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Every change rewrites the whole ini file; clearing the field stores "name =
                    // Nick_Name" through normalizeNickForStorage.
                    salvarNomeNoArquivo(s.toString());
                }
            });
        }

        // --- LÓGICA DE CLIQUES ---
        if (btnSettingsHome != null) {
            btnSettingsHome.setOnClickListener(v -> {
                // Opening settings works only when the host activity is MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).toggleSettings(true);
                }
            });
        }

        if (btnAccountStatusHome != null) {
            btnAccountStatusHome.setOnClickListener(v -> showCustomNotification("Status do jogador disponivel em breve."));
        }

        View newsCard = view.findViewById(R.id.news_card);
        if (newsCard != null) {
            newsCard.setOnClickListener(v -> {
                if (!currentYoutubeUrl.isEmpty()) {
                    openUrl(currentYoutubeUrl);
                }
            });
        }

        serverNameTxt = view.findViewById(R.id.server_name);
        onlineCountTxt = view.findViewById(R.id.online_count);
        pingText = view.findViewById(R.id.ping_text);

        View btnPlay = view.findViewById(R.id.btn_play);
        if (btnPlay != null) {
            btnPlay.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    String nick = playerNickInput.getText().toString().trim();
                    // Checks the trimmed field text, not the file, and the check ignores case, so
                    // " jogador " is refused.
                    if (isPlaceholderNick(nick)) {
                        showCustomNotification("Por favor, altere o seu nome para entrar.");
                    } else {
                        ((MainActivity) getActivity()).startGta();
                    }
                }
            });
        }

        // Links and news are fetched once; server stats are fetched at once and then every 10 s.
        setupSocialLinks(view);
        startAutoUpdate();
        fetchNewsData();

        return view;
    }

    private void setupSocialLinks(View view) {
        ImageView discord = view.findViewById(R.id.btn_discord);
        ImageView youtube = view.findViewById(R.id.btn_youtube);
        ImageView instagram = view.findViewById(R.id.btn_instagram);
        ImageView telegram = view.findViewById(R.id.btn_telegram);

        String url = apiUrl("links.json");
        // The icons get listeners only once links.json parses; before that, or if the request
        // fails, tapping them does nothing.
        requestQueue.add(new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject links = new JSONObject(response);
                // A missing key yields "", which openUrl ignores.
                if (discord != null) discord.setOnClickListener(v -> openUrl(links.optString("discord", "")));
                if (youtube != null) youtube.setOnClickListener(v -> openUrl(links.optString("youtube", "")));
                if (instagram != null) instagram.setOnClickListener(v -> openUrl(links.optString("instagram", "")));
                if (telegram != null) telegram.setOnClickListener(v -> openUrl(links.optString("telegram", "")));
            } catch (Exception e) { Log.e("HomeFragment", "Erro links: " + e.getMessage()); }
        }, error -> Log.e("HomeFragment", "Erro Volley Links: " + error.toString())));
    }

    /**
     * The current time goes in the query, so no cache answers with an old file.
     */
    private String apiUrl(String file) {
        // The file name is appended directly, so a custom "api_url" must end with "/"; e.g.
        // apiUrl("links.json") gives the base + "links.json?" + the current millis.
        return mPref.getString("api_url", DEFAULT_API_URL) + file + "?" + System.currentTimeMillis();
    }

    private void openUrl(String url) {
        // Null or empty URLs, such as a missing link key, are ignored.
        if (url == null || url.isEmpty()) return;
        Uri uri = Uri.parse(url.trim());
        if (isWebUri(uri)) startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme != null && host != null && !host.isEmpty()
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    private String getYouTubeId(String url) {
        String pattern = "(?<=watch\\?v=|/videos/|embed/|youtu.be/|/v/|/e/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\\u200C\\u200B2F|youtu.be%2F|%2Fv%2F)[^#&?\\n]*";
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(url);
        if (matcher.find()) return matcher.group();
        // With no known prefix the caller loads no thumbnail, so the image view keeps whatever it
        // last showed.
        return null;
    }

    private void fetchNewsData() {
        String url = apiUrl("noticia.json");
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // Re-decode the response text as UTF-8
                        String jsonString = new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

                        int arrayStart = jsonString.indexOf("[");
                        int arrayEnd = jsonString.lastIndexOf("]");
                        if (arrayStart != -1 && arrayEnd != -1 && arrayEnd > arrayStart) {
                            jsonString = jsonString.substring(arrayStart, arrayEnd + 1);
                        } else {
                            int objStart = jsonString.indexOf("{");
                            int objEnd = jsonString.lastIndexOf("}");
                            if (objStart != -1 && objEnd != -1 && objEnd > objStart) {
                                jsonString = jsonString.substring(objStart, objEnd + 1);
                            }
                        }

                        // Cleared so a refetch replaces the list instead of adding to it.
                        newsList.clear();

                        // If neither bracket pair was found, the text usually starts with neither,
                        // so the list stays empty and no slideshow starts.
                        if (jsonString.startsWith("[")) {
                            JSONArray jsonArray = new JSONArray(jsonString);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                newsList.add(jsonArray.getJSONObject(i));
                            }
                        } else if (jsonString.startsWith("{")) {
                            newsList.add(new JSONObject(jsonString));
                        }

                        if (!newsList.isEmpty()) startNewsSlide();
                    } catch (Exception e) {
                        // Reparses the raw response, not the re-decoded text; any error there is
                        // silently dropped.
                        try { parseJsonFallback(response); } catch (Exception ignored) {}
                    }
                }, null);

        requestQueue.add(stringRequest);
    }

    private void parseJsonFallback(String response) throws JSONException {
        String cleanJson = response.trim();
        if (cleanJson.startsWith("\ufeff")) cleanJson = cleanJson.substring(1);

        int arrayStart = cleanJson.indexOf("[");
        int arrayEnd = cleanJson.lastIndexOf("]");
        // Unlike the main path, this has no end-after-start check; if ']' only comes before '[',
        // substring throws and the caller's empty catch swallows it.
        if (arrayStart != -1 && arrayEnd != -1) cleanJson = cleanJson.substring(arrayStart, arrayEnd + 1);

        if (cleanJson.startsWith("[")) {
            JSONArray jsonArray = new JSONArray(cleanJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                newsList.add(jsonArray.getJSONObject(i));
            }
        }

        if (!newsList.isEmpty()) startNewsSlide();
    }

    private void startNewsSlide() {
        // Removing the pending run stops a second fetch from starting a second loop that would
        // advance the slides twice as often.
        if (newsRunnable != null) newsHandler.removeCallbacks(newsRunnable);

        newsRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the loop once the fragment is detached.
                if (!isAdded() || newsList.isEmpty()) return;

                if (currentNewsIndex >= newsList.size()) {
                    currentNewsIndex = 0;
                }

                JSONObject item = newsList.get(currentNewsIndex);

                if (newsTitleTxt != null) newsTitleTxt.setText(item.optString("titulo", "Novidade"));

                // An item without "youtube_url" clears the URL, so the card stops reacting to
                // clicks while the image keeps its previous thumbnail.
                currentYoutubeUrl = item.optString("youtube_url", "");
                if (newsImage != null && !currentYoutubeUrl.isEmpty()) {
                    String videoId = getYouTubeId(currentYoutubeUrl);
                    if (videoId != null) {
                        // Glide is tied to this fragment's lifecycle, and the logo is shown while
                        // the thumbnail loads.
                        Glide.with(HomeFragment.this)
                                .load("https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg")
                                .placeholder(R.drawable.logo)
                                .into(newsImage);
                    }
                }

                updateNewsDots(newsList.size(), currentNewsIndex);

                // Advanced after display, so with 3 items the card shows 0, 1, 2, 0, … for 5 s
                // each.
                currentNewsIndex++;

                newsHandler.postDelayed(this, 5000);
            }
        };
        // Posted without delay, so the first item appears as soon as the list is parsed.
        newsHandler.post(newsRunnable);
    }

    private void updateNewsDots(int count, int selectedIndex) {
        if (dotsContainer == null || getContext() == null) return;
        // All dots are rebuilt on each tick rather than recoloured in place.
        dotsContainer.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            // LayoutParams and margins are raw pixels, so the dots look smaller on denser screens.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
            params.setMargins(8, 0, 8, 0);
            dot.setLayoutParams(params);
            dot.setImageResource(R.drawable.ic_nickname_bg);
            // The dot for the item just shown is white and opaque; the others are light gray at
            // half alpha.
            if (i == selectedIndex) {
                dot.setColorFilter(android.graphics.Color.WHITE);
                dot.setAlpha(1.0f);
            } else {
                dot.setColorFilter(android.graphics.Color.LTGRAY);
                dot.setAlpha(0.5f);
            }
            dotsContainer.addView(dot);
        }
    }

    private void showCustomNotification(String message) {
        if (getActivity() == null) return;
        LayoutInflater inflater = getLayoutInflater();
        // The content view is passed only for layout params; attachToRoot is false and the toast
        // owns the view.
        View layout = inflater.inflate(R.layout.layout_notification_error, getActivity().findViewById(android.R.id.content), false);
        TextView text = layout.findViewById(R.id.notification_message);
        if (text != null) text.setText(message);
        Toast toast = new Toast(getContext());
        // Shown centred horizontally, 50 px below the top of the screen.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    private void startAutoUpdate() {
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Once the fragment is no longer added, the loop stops reposting; onDestroyView
                // also removes any pending run.
                if (isAdded()) {
                    fetchServerData();
                    updateHandler.postDelayed(this, 10000);
                }
            }
        };
        // The first fetch runs immediately rather than after 10 s.
        updateHandler.post(updateRunnable);
    }

    private String lerNomeDoPlayer() {
        try {
            // Reads the same file that salvarNomeNoArquivo rewrites.
            File arquivo = new File(requireContext().getExternalFilesDir(null) + "/SAMP/settings.ini");
            if (arquivo.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(arquivo));
                String linha;
                while ((linha = br.readLine()) != null) {
                    // Any line whose trimmed text starts with "name" matches; "name = Foo" gives
                    // "Foo", while "name=" or "name=a=b" do not split into exactly two parts, so
                    // they are skipped and the search goes on.
                    if (linha.trim().startsWith("name")) {
                        String[] partes = linha.split("=");
                        if (partes.length == 2) {
                            br.close();
                            return partes[1].trim();
                        }
                    }
                }
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty result counts as a placeholder in isPlaceholderNick.
        return "";
    }

    private void salvarNomeNoArquivo(String novoNome) {
        try {
            File arquivo = new File(requireContext().getExternalFilesDir(null) + "/SAMP/settings.ini");
            // The file is never created here, so edits are not saved until something else creates
            // it.
            if (!arquivo.exists()) return;

            String nickToPersist = normalizeNickForStorage(novoNome);
            BufferedReader br = new BufferedReader(new FileReader(arquivo));
            ArrayList<String> linhas = new ArrayList<>();
            String linha;
            while ((linha = br.readLine()) != null) {
                // Every matching line gets the nick, and a file with no "name" line stores
                // nothing.
                if (linha.trim().startsWith("name")) {
                    linhas.add("name = " + nickToPersist);
                } else {
                    linhas.add(linha);
                }
            }
            br.close();

            // FileWriter truncates the file, and it is rewritten from the copy in memory with
            // platform line endings.
            BufferedWriter bw = new BufferedWriter(new FileWriter(arquivo));
            for (String l : linhas) {
                bw.write(l);
                bw.newLine();
            }
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank, "Nick_Name", "Jogador" and "Ex: Nick_Name" count as placeholders, compared after trim
     * and ignoring case; e.g. "  nick_name " returns true.
     */
    private boolean isPlaceholderNick(String nick) {
        if (nick == null) {
            return true;
        }

        String trimmedNick = nick.trim();
        return trimmedNick.isEmpty()
                || trimmedNick.equalsIgnoreCase(DEFAULT_NICK_TEMPLATE)
                || trimmedNick.equalsIgnoreCase("Jogador")
                || trimmedNick.equalsIgnoreCase("Ex: " + DEFAULT_NICK_TEMPLATE);
    }

    /**
     * Placeholders are stored as the template so the ini keeps a name value; a real nick is
     * trimmed, so " Ana " is stored as "Ana".
     */
    private String normalizeNickForStorage(String nick) {
        if (isPlaceholderNick(nick)) {
            return DEFAULT_NICK_TEMPLATE;
        }

        return nick.trim();
    }

    private void fetchServerData() {
        if (!isAdded()) return;
        String url = apiUrl("players.php");

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                String jsonString = response.trim();
                // Keeps the outermost {...} slice, dropping any stray text the script prints
                // around the JSON.
                int start = jsonString.indexOf("{");
                int end = jsonString.lastIndexOf("}");
                if (start != -1 && end != -1) jsonString = jsonString.substring(start, end + 1);

                JSONObject mainObject = new JSONObject(jsonString);
                JSONArray serversArray;

                // Accepts either {"servers":[…]} or a single server object; only the first server
                // is shown.
                if (mainObject.has("servers")) {
                    serversArray = mainObject.getJSONArray("servers");
                } else {
                    serversArray = new JSONArray().put(mainObject);
                }

                if (serversArray.length() > 0) {
                    JSONObject server = serversArray.getJSONObject(0);
                    if (serverNameTxt != null) serverNameTxt.setText(server.optString("name", "New York RP"));
                    // optString turns numbers into text; {"players1":42} with no "maxPlayers"
                    // shows "42/500".
                    if (onlineCountTxt != null) onlineCountTxt.setText(server.optString("players1", "0") + "/" + server.optString("maxPlayers", "500"));
                    if (pingText != null) pingText.setText(server.optString("ping", "0") + " ms");
                }
            } catch (Exception e) {
                Log.e("HomeFragment", "Erro JSON Server: " + e.getMessage());
            }
        }, null);
        requestQueue.add(stringRequest);
    }

    private void applyImmersiveMode() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            // Sticky immersive mode hides both bars and lets a swipe show them briefly; it is
            // reapplied on resume and after the keyboard closes.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyImmersiveMode();
        if (snowfallView != null) snowfallView.start();
        if (homeVideoPlayer != null && !homeVideoPlayer.isPlaying()) {
            // Resumes the video only if a player exists and is paused.
            homeVideoPlayer.play();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (snowfallView != null) snowfallView.stopAnimation();
        if (homeVideoPlayer != null) {
            homeVideoPlayer.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both loops are removed so their Runnables stop posting to the handlers after the view is
        // gone.
        if (updateHandler != null && updateRunnable != null) updateHandler.removeCallbacks(updateRunnable);
        if (newsHandler != null && newsRunnable != null) newsHandler.removeCallbacks(newsRunnable);
        // The queue stops its dispatchers, and the next onCreateView builds a new one.
        if (requestQueue != null) requestQueue.stop();
        releaseHomeVideoPlayer();
        homeVideoBackground = null;
    }

    private void startHomeBackgroundVideo() {
        // releaseHomeVideoPlayer already hides the video view and shows the drawable, so the lines
        // below set the same state again.
        releaseHomeVideoPlayer();
        if (homeVideoBackground != null) {
            homeVideoBackground.setVisibility(View.GONE);
        }
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.goldpascoa);
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    private void releaseHomeVideoPlayer() {
        if (homeVideoPlayer != null) {
            if (homeVideoBackground != null) {
                // Detached from the view before release so the view holds no released player; the
                // field is then nulled so later calls skip this block.
                homeVideoBackground.setPlayer(null);
            }
            homeVideoPlayer.release();
            homeVideoPlayer = null;
        }
        if (homeVideoBackground != null) {
            homeVideoBackground.setVisibility(View.GONE);
        }
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.goldpascoa);
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }
}
