package com.norvatia.game.main;

import static com.norvatia.game.TestSupport.advance;
import static com.norvatia.game.TestSupport.startGame;
import static com.norvatia.game.TestSupport.tap;
import static com.norvatia.game.TestSupport.touch;
import static com.norvatia.game.TestSupport.withText;

import android.view.View;

import com.norvatia.game.TestSupport.Engine;
import com.norvatia.game.TestSupport.WebApi;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game activity started as the launcher starts it; the engine's part is played by the tests.
 * The user's taps are real touches on a phone's screen (robolectric.properties), text measured.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        tap(game.findViewById(id));
        advance(1000);
    }

    /** A tap at this offset from the view's top left corner. */
    protected void tapAt(int id, int dx, int dy) {
        int[] at = new int[2];
        game.findViewById(id).getLocationInWindow(at);
        touch(game.getWindow().getDecorView(), at[0] + dx, at[1] + dy);
        advance(1000);
    }

    /** A tap on the dimmed area around the overlay's panel, just above it. */
    protected void tapOutside(int panelId) {
        tapAt(panelId, 10, -10);
    }

    protected boolean shown(int id) {
        return game.findViewById(id).isShown();
    }

    /** A tap on the card (or row) that shows this text. */
    protected void clickCard(View root, String text) {
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        tap(view);
        advance(1000);
    }
}
