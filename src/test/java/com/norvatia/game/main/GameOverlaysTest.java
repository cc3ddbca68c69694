/*
 * Robolectric tests for the game activity's mobile overlay menus and radial menus. Each test feeds
 * a menu a newline-separated payload of pipe-delimited records, each tagged by its first field (H,
 * O, V, J, G, C, M), with percent-encoded text such as %24 for '$' and %0A for a line break. It
 * then advances the clock so the overlay is built, taps views and asserts on the rendered text and
 * the ordered commands the engine fake recorded. Taps that should send nothing are shown only by
 * the final command list being shorter than the tap sequence.
 */
package com.norvatia.game.main;

import static com.norvatia.game.TestSupport.advance;
import static com.norvatia.game.TestSupport.find;
import static com.norvatia.game.TestSupport.reach;
import static com.norvatia.game.TestSupport.tap;
import static com.norvatia.game.TestSupport.text;
import static com.norvatia.game.TestSupport.withText;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvatia.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * game, engine and the click, clickCard, shown, tapOutside and tapAt helpers come from GameTest;
 * most tests compare the whole of engine.lines(), so both the order and the count of commands
 * matter.
 */
@RunWith(RobolectricTestRunner.class)
public class GameOverlaysTest extends GameTest {

    /**
     * Shortcut for lookups in the activity under test; findViewById yields null when the id is not
     * in the current layout.
     */
    private View view(int id) {
        return game.findViewById(id);
    }

    /** Types into the latest dialog's field and presses one of its buttons. */
    private void answerDialog(String text, int button) {
        // Always the newest dialog, so this must run right after the click that opened it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText(text);
        tap(dialog.getButton(button));
        // Lets work posted by the button's listener run before the caller's next tap or assertion.
        advance(1000);
    }

    @Test
    public void coinAdsCardsSendTheirAction() throws Exception {
        // The H record fills the two header labels; each O record becomes one card. Only the first
        // option gives a colour (FF8800), which the bubble check below relies on.
        game.showMobileCoinAdsMenu("H|12 anuncios|30 moedas VIP\nO|3|Anuncio destaque|1 hora|3|FF8800\nO|4|Anuncio simples|10 min||");
        advance(1000);
        assertEquals("12 anuncios", text(game, R.id.mobile_coin_ads_total));
        assertEquals("30 moedas VIP", text(game, R.id.mobile_coin_ads_owned));
        assertEquals(2, ((LinearLayout) view(R.id.mobile_coin_ads_options)).getChildCount());
        // A state change redraws each number bubble from its own drawable's tint.
        View bubble = ((LinearLayout) ((LinearLayout) view(R.id.mobile_coin_ads_options)).getChildAt(0)).getChildAt(0);
        bubble.getBackground().setState(new int[]{android.R.attr.state_pressed});
        // The advance above must already have laid the bubble out, since createBitmap rejects a
        // zero width or height.
        Bitmap drawn = Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888);
        bubble.draw(new Canvas(drawn));
        // Samples a point a quarter across and halfway down, expected to be the opaque FF8800 from
        // the first option's colour field.
        assertEquals(0xFFFF8800, drawn.getPixel(bubble.getWidth() / 4, bubble.getHeight() / 2));
        clickCard(view(R.id.mobile_coin_ads_options), "Anuncio destaque");
        // Tapping a card closes the panel as well as sending its command.
        assertFalse(shown(R.id.mobile_coin_ads_panel));

        game.showMobileCoinAdsMenu("");
        advance(1000);
        // An empty payload still yields one fallback card, "Loja de Moedas", which sends 0 (the
        // second recorded command).
        assertEquals(1, ((LinearLayout) view(R.id.mobile_coin_ads_options)).getChildCount());
        clickCard(view(R.id.mobile_coin_ads_options), "Loja de Moedas");
        assertEquals(asList("[engine] sendCommandV /anunciarmoedasapk 3", "[engine] sendCommandV /anunciarmoedasapk 0"), engine.lines());

        // Each dismissal path, the close button and then a tap outside, needs its own fresh show.
        game.showMobileCoinAdsMenu("");
        advance(1000);
        click(R.id.mobile_coin_ads_close);
        assertFalse(shown(R.id.mobile_coin_ads_panel));
        game.showMobileCoinAdsMenu("");
        advance(1000);
        tapOutside(R.id.mobile_coin_ads_panel);
        assertFalse(shown(R.id.mobile_coin_ads_panel));
    }

    @Test
    public void itemAdsCardsSendTheirAction() throws Exception {
        game.showMobileItemAdsMenu("H|5 anuncios|R%24 2.000\nO|2|Vender item|Anuncio de venda|2|8BE45B");
        advance(1000);
        // The cost field "R%24 2.000" is percent-decoded, giving "R$ 2.000".
        assertEquals("R$ 2.000", text(game, R.id.mobile_item_ads_cost));
        clickCard(view(R.id.mobile_item_ads_options), "Vender item");
        assertFalse(shown(R.id.mobile_item_ads_panel));
        assertEquals(asList("[engine] sendCommandV /anunciaritemapk 2"), engine.lines());

        game.showMobileItemAdsMenu("");
        advance(1000);
        click(R.id.mobile_item_ads_close);
        assertFalse(shown(R.id.mobile_item_ads_panel));
    }

    @Test
    public void vipShopCardsSendTheirAction() throws Exception {
        game.showMobileVipShopMenu("H|250|1 compra pendente\nO|5|VIP Ouro|30 dias|5|FFD700");
        advance(1000);
        // The bare balance field 250 is wrapped into the "Saldo: ... moedas VIP" wording.
        assertEquals("Saldo: 250 moedas VIP", text(game, R.id.mobile_vip_balance));
        assertEquals("1 compra pendente", text(game, R.id.mobile_vip_pending));
        clickCard(view(R.id.mobile_vip_options), "VIP Ouro");
        assertFalse(shown(R.id.mobile_vip_panel));
        assertEquals(asList("[engine] sendCommandV /lojavipapk 5"), engine.lines());

        game.showMobileVipShopMenu("");
        advance(1000);
        tapOutside(R.id.mobile_vip_panel);
        assertFalse(shown(R.id.mobile_vip_panel));
    }

    @Test
    public void dealershipSendsItsActionsAndColours() throws Exception {
        // Header fields by position: name, category, price, speed, two colours and camera label;
        // "%2F" decodes to "/" in the speed.
        game.showMobileDealershipMenu("H|Sultan|Sedan|R%24120.000|180 km%2Fh|FF0000|00FF00|Vista 2");
        advance(1000);
        assertEquals("Sultan", text(game, R.id.mobile_dealership_vehicle_name));
        assertEquals("R$120.000", text(game, R.id.mobile_dealership_price));
        assertEquals("180 km/h", text(game, R.id.mobile_dealership_speed));
        assertEquals("Vista 2", text(game, R.id.mobile_dealership_camera));

        int[] actions = {R.id.mobile_dealership_prev, R.id.mobile_dealership_next, R.id.mobile_dealership_buy,
                R.id.mobile_dealership_category_button, R.id.mobile_dealership_camera_button,
                R.id.mobile_dealership_palette_1, R.id.mobile_dealership_color_two_button,
                R.id.mobile_dealership_palette_4, R.id.mobile_dealership_color_one_button,
                R.id.mobile_dealership_palette_9, R.id.mobile_dealership_close};
        for (int id : actions) click(id);
        // Eleven taps yield nine commands, so two of the colour-related taps send nothing
        // themselves; the list must match exactly and in order.
        assertEquals(asList("[engine] sendCommandV /conceapk 0", "[engine] sendCommandV /conceapk 1",
                "[engine] sendCommandV /conceapk 2", "[engine] sendCommandV /conceapk 3", "[engine] sendCommandV /conceapk 4",
                "[engine] sendCommandV /conceapk 50", "[engine] sendCommandV /conceapk 63", "[engine] sendCommandV /conceapk 58",
                "[engine] sendCommandV /conceapk 7"), engine.lines());

        // The panel is hidden here through the game-side call rather than through the close tap
        // above.
        game.hideMobileDealershipMenu();
        advance(1000);
        assertFalse(shown(R.id.mobile_dealership_panel));
    }

    @Test
    public void jobsSignAWorkCard() throws Exception {
        // The header carries page 1 of 3, level 5 and the current job; card 7 is signable
        // (ASSINAR), while card 8 is locked and shows BLOQUEADO.
        String payload = "H|AGENCIA DE EMPREGOS|1|3|5|Taxista|1\n"
                + "J|7|Taxi Norte|Centro|1|1500|Nenhuma|Disponivel|ASSINAR|1|0\n"
                + "J|8|Piloto|Aeroporto|10|5000|Aviao|Bloqueado|BLOQUEADO|0|0";
        // Animations end at once here: a running one would carry Robolectric's clock on (each
        // frame moves it), past the signing's first step, while a tap's click runs
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        game.showMobileJobsMenu(payload);
        advance(1000);
        assertEquals("Level 5", text(game, R.id.mobile_jobs_level_chip));
        assertEquals("Emprego atual: Taxista", text(game, R.id.mobile_jobs_current_job));
        assertEquals("1 / 3", text(game, R.id.mobile_jobs_page));
        click(R.id.mobile_jobs_prev);
        click(R.id.mobile_jobs_next);
        click(R.id.mobile_jobs_leave_button);
        tap(withText(view(R.id.mobile_jobs_cards_row), "BLOQUEADO"));
        // Four taps but only two commands, 1 then 3, so two of these taps send nothing.
        assertEquals(asList("[engine] sendCommandV /empregosapk 1", "[engine] sendCommandV /empregosapk 3"), engine.lines());

        tap(withText(view(R.id.mobile_jobs_cards_row), "ASSINAR"));
        View content = game.findViewById(android.R.id.content);
        assertTrue(withText(content, "Assinando sua carteira, aguarde...").isShown());
        // After 4.5 s the signing step has ended: the jobs panel is gone and the waiting message
        // is shown. The HUD was hidden, and commands 5 and "2 7" went out, 7 being the id of the
        // ASSINAR card.
        advance(4500);
        assertFalse(shown(R.id.mobile_jobs_panel));
        assertTrue(withText(content, "Aguardando confirmacao da empresa...").isShown());
        // The confirmation callback names the company in the toast and brings the HUD back, the
        // last recorded line.
        game.onMobileJobSigned("Taxi Norte");
        assertEquals("A empresa Taxi Norte assinou sua carteira.", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("[engine] sendCommandV /empregosapk 1", "[engine] sendCommandV /empregosapk 3",
                "[engine] setHudVisible false", "[engine] sendCommandV /empregosapk 5",
                "[engine] sendCommandV /empregosapk 2 7", "[engine] setHudVisible true"), engine.lines());

        game.showMobileJobsMenu(payload);
        advance(1000);
        tap(withText(view(R.id.mobile_jobs_cards_row), "ASSINAR"));
        // With no confirmation within 12 s, the failure toast appears and the HUD is still
        // restored.
        advance(12000);
        assertEquals("Nao foi possivel confirmar a contratacao.", ShadowToast.getTextOfLatestToast());
        assertEquals("[engine] setHudVisible true", engine.lines().get(engine.lines().size() - 1));

        // Rewriting the header to page 3 of 3 puts the menu on its last page. Only the final two
        // commands are checked, since earlier lines hold the two signing runs.
        game.showMobileJobsMenu(payload.replace("H|AGENCIA DE EMPREGOS|1|3", "H|AGENCIA DE EMPREGOS|3|3"));
        advance(1000);
        click(R.id.mobile_jobs_next);
        click(R.id.mobile_jobs_prev);
        click(R.id.mobile_jobs_close);
        assertFalse(shown(R.id.mobile_jobs_panel));
        List<String> lines = engine.lines();
        assertEquals(asList("[engine] sendCommandV /empregosapk 0", "[engine] sendCommandV /empregosapk 5"), lines.subList(lines.size() - 2, lines.size()));
    }

    @Test
    public void organisationsListTheirGroups() {
        // One G record opens a group, followed by its two O records. The O record placed before
        // any G ("Sem grupo") is left out, so there is exactly one section.
        game.showMobileOrgsMenu("H|3\nO|9|FFFFFF|Sem grupo|0||0|\nG|Policia|2|1 online\nO|1|0000FF|Policia Militar|0|Cel. Silva|1|hoje\nO|2|0000FF|Policia Civil|1|Del. Souza|0|ontem");
        advance(1000);
        View sections = view(R.id.mobile_orgs_sections);
        assertEquals("3 organizacoes no servidor", text(game, R.id.mobile_orgs_total));
        assertEquals(1, ((LinearLayout) sections).getChildCount());
        // These lookups act as the checks; their results are not used.
        withText(sections, "(ID:1) Policia Militar");
        withText(sections, "(ID:2) Policia Civil");
        assertTrue(find(sections, v -> v instanceof TextView && ((TextView) v).getText().toString().contains("Sem grupo")).isEmpty());

        game.showMobileOrgsMenu("");
        advance(1000);
        // An empty payload and a header with no records ("H|1") give two different placeholder
        // lines, which separates receiving nothing from receiving an empty list.
        withText(view(R.id.mobile_orgs_sections), "(ID:--) Nenhuma informacao foi recebida do servidor.");
        click(R.id.mobile_orgs_close);
        assertFalse(shown(R.id.mobile_orgs_panel));
        game.showMobileOrgsMenu("H|1");
        advance(1000);
        withText(view(R.id.mobile_orgs_sections), "(ID:--) Nenhuma organizacao foi encontrada.");
        tapOutside(R.id.mobile_orgs_panel);
        assertFalse(shown(R.id.mobile_orgs_panel));
    }

    @Test
    public void orgGarageSelectsSpawnsPagesAndSearches() throws Exception {
        // Header gives name, colour and page 1 of 2. The Moto record ends in 1, and that flag
        // decides what spawn acts on, so spawn sends "3 5" even after the Viatura card sent "0 4".
        game.showMobileOrgGarageMenu("H|Policia|0000FF|1|2\nV|4|Viatura|4 lugares|Livre|0|0\nV|5|Moto|2 lugares|Livre|0|1");
        advance(1000);
        assertEquals("Policia", text(game, R.id.mobile_org_garage_title));
        assertEquals(2, ((LinearLayout) view(R.id.mobile_org_garage_vehicle_list)).getChildCount());
        clickCard(view(R.id.mobile_org_garage_vehicle_list), "Viatura");
        click(R.id.mobile_org_garage_spawn);
        click(R.id.mobile_org_garage_prev);
        click(R.id.mobile_org_garage_next);
        click(R.id.mobile_org_garage_search);
        // The search text is trimmed, giving "4 moto"; the empty answer below sends a bare "4"
        // with no argument.
        answerDialog(" moto ", DialogInterface.BUTTON_POSITIVE);
        click(R.id.mobile_org_garage_search);
        answerDialog("", DialogInterface.BUTTON_POSITIVE);

        // Page 2 of 2: the next tap here sends nothing and prev sends 1, so the list shows 1 then
        // 5 from close.
        game.showMobileOrgGarageMenu("H|Policia|0000FF|2|2\nV|6|Van|8 lugares|Livre|0|0");
        advance(1000);
        click(R.id.mobile_org_garage_next);
        click(R.id.mobile_org_garage_prev);
        click(R.id.mobile_org_garage_close);
        assertFalse(shown(R.id.mobile_org_garage_panel));
        assertEquals(asList("[engine] sendCommandV /garagemorgapk 0 4", "[engine] sendCommandV /garagemorgapk 3 5",
                "[engine] sendCommandV /garagemorgapk 2", "[engine] sendCommandV /garagemorgapk 4 moto",
                "[engine] sendCommandV /garagemorgapk 4", "[engine] sendCommandV /garagemorgapk 1",
                "[engine] sendCommandV /garagemorgapk 5"), engine.lines());
    }

    @Test
    public void parkingSpawnsOrStoresTheSelectedVehicle() throws Exception {
        // Sultan is the flagged vehicle and is stored ("Guardado"); Moto is out on the street ("Na
        // rua").
        game.showMobileParkingMenu("H|Estacionamento|1|2|5000\nV|3|Sultan|4|Guardado|1|1|0\nV|4|Moto|2|Na rua|1|0|1");
        advance(1000);
        assertEquals(2, ((LinearLayout) view(R.id.mobile_parking_vehicle_list)).getChildCount());
        click(R.id.mobile_parking_spawn);
        clickCard(view(R.id.mobile_parking_vehicle_list), "Moto");
        click(R.id.mobile_parking_prev);
        click(R.id.mobile_parking_next);
        click(R.id.mobile_parking_refresh);
        // The refreshed payload moves the flag from Sultan to Moto, so the next spawn tap sends "6
        // 4" for the street vehicle instead of "3 3".
        game.showMobileParkingMenu("H|Estacionamento|2|2|5000\nV|3|Sultan|4|Guardado|1|0|0\nV|4|Moto|2|Na rua|1|1|1");
        advance(1000);
        click(R.id.mobile_parking_spawn);
        click(R.id.mobile_parking_next);
        click(R.id.mobile_parking_close);
        assertFalse(shown(R.id.mobile_parking_panel));
        assertEquals(asList("[engine] sendCommandV /estacionamentoapk 3 3", "[engine] sendCommandV /estacionamentoapk 0 4",
                "[engine] sendCommandV /estacionamentoapk 2", "[engine] sendCommandV /estacionamentoapk 4",
                "[engine] sendCommandV /estacionamentoapk 6 4", "[engine] sendCommandV /estacionamentoapk 5"), engine.lines());
    }

    @Test
    public void resellerSellsInsuresAndTransfers() throws Exception {
        // The header's own id 9 is the vehicle the actions use; picking the Moto card only sends
        // "0 10".
        game.showMobileResellerMenu("H|9|Sultan|ABC-1234|R%2450.000|R%245.000|R%2420.000|0|Seguro%20disponivel\n"
                + "V|9|Sultan|ABC-1234|R%2450.000|R%245.000|0\nV|10|Moto|XYZ-9|R%2410.000|R%241.000|1");
        advance(1000);
        assertEquals("ABC-1234", text(game, R.id.mobile_reseller_selected_plate));
        assertEquals("R$50.000", text(game, R.id.mobile_reseller_selected_resale));
        clickCard(view(R.id.mobile_reseller_vehicle_list), "Moto");
        click(R.id.mobile_reseller_action_sell);
        click(R.id.mobile_reseller_action_insurance);
        click(R.id.mobile_reseller_action_transfer);
        // A whitespace-only name sends no transfer; only the "Maria" answer yields "3 9 Maria".
        answerDialog("  ", DialogInterface.BUTTON_POSITIVE);
        click(R.id.mobile_reseller_action_transfer);
        answerDialog("Maria", DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("[engine] sendCommandV /revendedoraapk 0 10", "[engine] sendCommandV /revendedoraapk 1 9",
                "[engine] sendCommandV /revendedoraapk 2 9", "[engine] sendCommandV /revendedoraapk 3 9 Maria"), engine.lines());

        game.showMobileResellerMenu("");
        advance(1000);
        // With an empty payload the empty-state view is shown, and neither sell nor close adds a
        // command, so the count stays at four.
        assertTrue(shown(R.id.mobile_reseller_empty));
        click(R.id.mobile_reseller_action_sell);
        click(R.id.mobile_reseller_close);
        assertFalse(shown(R.id.mobile_reseller_panel));
        assertEquals(4, engine.lines().size());
    }

    @Test
    public void idCardShowsTheRecordAndCopiesThePhone() {
        // The insignia table is set before the ID card is shown, so the section entry "Lenda"
        // renders as "X Lenda Viva".
        game.updateMobileRgInsignias("lenda|X|Lenda Viva|FF8800");
        game.showMobileRgMenu("H|Joao Silva|01%2F01%2F2026|42\nM|Jogador%20ativo\n"
                + "C|Conta|Nivel: 12%0ACelular: 555-1234\nC|Insignias do jogador|Lenda\nC|Moradia|Casa alugada na praia");
        advance(1000);
        assertEquals("Joao Silva", text(game, R.id.mobile_rg_name));
        assertEquals("Membro desde 01/01/2026", text(game, R.id.mobile_rg_since));
        assertEquals("Conta #42", text(game, R.id.mobile_rg_account_id));
        assertEquals("Jogador ativo", text(game, R.id.mobile_rg_summary));
        View panel = view(R.id.mobile_rg_panel);
        withText(panel, "X Lenda Viva");
        // The housing entry sits two parents below the "Alugueis" heading rather than under its
        // own "Moradia" title.
        withText((View) withText(panel, "Casa alugada na praia").getParent().getParent(), "Alugueis");

        // The number is taken from the "Celular: " line of the Conta section, where %0A split it
        // from the level line.
        click(R.id.mobile_rg_copy_phone);
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("555-1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Numero copiado: 555-1234", ShadowToast.getTextOfLatestToast());

        game.showMobileRgMenu("H|Maria");
        advance(1000);
        // A header-only payload has no phone number, so the copy button is hidden.
        assertFalse(shown(R.id.mobile_rg_copy_phone));
        click(R.id.mobile_rg_close);
        assertFalse(shown(R.id.mobile_rg_panel));
    }

    @Test
    @Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
    public void tallPanelsScrollInLandscape() throws Exception {
        game.showMobileParkingMenu("H|Estacionamento|1|2|5000\nV|3|Sultan|4|Guardado|1|1|0\nV|4|Moto|2|Na rua|1|0|1"
                + "\nV|5|Van|8|Guardado|1|0|0\nV|6|Taxi|4|Guardado|1|0|0");
        advance(1000);
        // Tapping Taxi sends "0 6", yet the spawn that follows still sends "3 3" for the flagged
        // Sultan.
        clickCard(view(R.id.mobile_parking_vehicle_list), "Taxi");
        click(R.id.mobile_parking_spawn);
        click(R.id.mobile_parking_next);

        game.showMobileDealershipMenu("H|Sultan|Sedan|R%24120.000|180 km%2Fh|FF0000|00FF00|Vista 2");
        advance(1000);
        click(R.id.mobile_dealership_buy);

        StringBuilder sections = new StringBuilder("H|Joao Silva|01%2F01%2F2026|42");
        // Eight two-line sections, built so the ID card is too tall to fit; reach must get down to
        // the eighth.
        for (int i = 1; i <= 8; i++) sections.append("\nC|Secao ").append(i).append("|Linha A%0ALinha B");
        game.showMobileRgMenu(sections.toString());
        advance(1000);
        reach(withText(view(R.id.mobile_rg_panel), "Secao 8"));
        click(R.id.mobile_rg_close);
        assertFalse(shown(R.id.mobile_rg_panel));
        assertEquals(asList("[engine] sendCommandV /estacionamentoapk 0 6", "[engine] sendCommandV /estacionamentoapk 3 3",
                "[engine] sendCommandV /estacionamentoapk 2", "[engine] sendCommandV /conceapk 2"), engine.lines());
    }

    @Test
    public void radialAnimationsSendTheirCommands() throws Exception {
        game.showRadialAnimations();
        advance(1000);
        assertTrue(shown(R.id.radial_anim));
        // A second show while the menu is open adds no extra HUD toggle to the list.
        game.showRadialAnimations();
        click(R.id.radial_anim_button_01);
        assertFalse(shown(R.id.radial_anim));

        game.showRadialAnimations();
        advance(1000);
        click(R.id.radial_anim_button_04);
        // Picking the third list row (index 2) sends "/dance 3", one-based.
        tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getChildAt(2));
        advance(1000);
        game.showRadialAnimations();
        advance(1000);
        click(R.id.radial_anim_close);
        game.showRadialAnimations();
        advance(1000);
        // A tap at (10, 10) inside the overlay's bounds dismisses it, like the close button: only
        // the HUD toggles back, with no command.
        tapAt(R.id.radial_anim, 10, 10);
        assertFalse(shown(R.id.radial_anim));
        assertEquals(asList("[engine] setHudVisible false", "[engine] setHudVisible true", "[engine] sendCommandV /sentar",
                "[engine] setHudVisible false", "[engine] setHudVisible true", "[engine] sendCommandV /dance 3",
                "[engine] setHudVisible false", "[engine] setHudVisible true",
                "[engine] setHudVisible false", "[engine] setHudVisible true"), engine.lines());
    }

    @Test
    public void radialVehiclesAsksTheGame() throws Exception {
        game.showRadialVehicles();
        // The command is expected without any advance.
        assertEquals(asList("[engine] sendCommandV /veiculo"), engine.lines());
    }

    @Test
    public void playerListFiltersByName() {
        game.addPlayerToList(0, "Joao_Silva", 10, 30);
        game.addPlayerToList(1, "Maria_Souza", 5, 60);
        game.addPlayerToList(2, "Pedro_Lima", 3, 90);
        game.showPlayerList();
        advance(1000);
        View content = game.findViewById(android.R.id.content);
        RecyclerView list = (RecyclerView) find(content, v -> v instanceof RecyclerView).get(0);
        assertTrue(list.isShown());
        assertEquals(3, list.getChildCount());
        // The first row's name uses a different colour from the second's.
        assertEquals("# 0", text(list.getChildAt(0), R.id.player_id));
        assertEquals(0xFF47E66A, ((TextView) list.getChildAt(0).findViewById(R.id.player_name)).getCurrentTextColor());
        assertEquals(0xFFF3F9FF, ((TextView) list.getChildAt(1).findViewById(R.id.player_name)).getCurrentTextColor());
        assertEquals("60", text(list.getChildAt(1), R.id.player_ping));

        EditText search = (EditText) find(content, v -> v instanceof EditText && v.getParent() == list.getParent()).get(0);
        // Matching ignores case, so "mARia" finds Maria_Souza.
        search.setText("mARia");
        advance(100);
        assertEquals(1, list.getChildCount());
        assertEquals("Maria_Souza", text(list.getChildAt(0), R.id.player_name));
        search.setText("zzz");
        advance(100);
        withText(list, "Nenhum jogador encontrado.");

        // The search is cleared first, so the empty list afterwards comes from clearPlayerList and
        // not from the filter.
        search.setText("");
        game.clearPlayerList();
        advance(100);
        assertEquals(0, list.getChildCount());
        game.hidePlayerList();
        advance(1000);
        assertFalse(list.isShown());
    }
}
