package com.norvatia.game.main;

import static com.norvatia.game.TestSupport.advance;
import static com.norvatia.game.TestSupport.startGame;
import static com.norvatia.game.TestSupport.withText;

import android.view.View;

import com.norvatia.game.TestSupport.Engine;
import com.norvatia.game.TestSupport.WebApi;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** The game activity started as the launcher starts it; the engine's part is played by the tests. */
public abstract class GameTest {
    private WebApi api;
    private ActivityController<SAMP> controller;
    protected SAMP game;
    protected Engine engine;

    @Before
    public void startTheGame() throws Exception {
        api = new WebApi();
        controller = startGame();
        game = controller.get();
        engine = new Engine();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        api.close();
    }

    protected void click(int id) {
        game.findViewById(id).performClick();
        advance(1000);
    }

    /** A tap on the dimmed area around the overlay's panel. */
    protected void tapOutside(int panelId) {
        ((View) game.findViewById(panelId).getParent()).performClick();
        advance(1000);
    }

    protected boolean shown(int id) {
        return game.findViewById(id).isShown();
    }

    /** A tap on the card (or row) that shows this text. */
    protected void clickCard(View root, String text) {
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        advance(1000);
    }
}
