/*
 * Shows a full-screen, tinted organisation garage menu and translates taps into "/garagemorgapk"
 * commands sent as UTF-8 bytes through the activity. The host passes a newline-separated payload
 * to showPayload, which rebuilds all state, recolours every view from the payload's colour, and
 * rebuilds the vehicle cards. Selection, paging, search, refresh, spawn and close all send
 * commands and change nothing locally, so the screen only updates when the next payload is
 * rendered. The visible flag records whether the menu was last opened with show(), so
 * showWithoutReset can restore only a menu that was open.
 */
package com.norvatia.game.main.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MobileOrgGarageMenu
{
    /**
     * One parsed "V" line of the payload, with fields percent-decoded. The selected flag is the
     * payload's own choice, while occupied picks the red status colour and the "indisponivel"
     * suffix.
     */
    private static class VehicleItem {
        int slot;
        String name;
        String seats;
        String status;
        boolean occupied;
        boolean selected;
    }

    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final View panelLayout;
    private final TextView badgeView;
    private final TextView closeView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final LinearLayout vehicleList;
    private final View selectedCard;
    private final View selectedAccent;
    private final TextView selectedNameView;
    private final TextView selectedStatusView;
    private final View seatsCard;
    private final TextView seatsLabelView;
    private final TextView seatsValueView;
    private final View pageCard;
    private final TextView pageLabelView;
    private final TextView pageValueView;
    private final TextView prevButton;
    private final TextView nextButton;
    private final TextView searchButton;
    private final TextView spawnButton;
    private final TextView emptyView;

    /**
     * Set by show() and cleared by hide() and release(), so showWithoutReset can tell whether the
     * menu should come back after hideWithoutReset.
     */
    private boolean visible;
    private int selectedSlot = -1;
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * Opaque ARGB tint used by every palette helper; renderPayload resets it to this value before
     * reading each payload, so a header with a bad colour falls back here.
     */
    private int orgColor = 0xFF2F9CFF;

    public MobileOrgGarageMenu(SAMP activity)
    {
        this.activity = activity;

        // The inflated layout is added over the activity's content at full size; every child
        // lookup below may return null, so each later use of a child view is null-checked.
        rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_org_garage_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        panelLayout = rootLayout.findViewById(R.id.mobile_org_garage_panel);
        badgeView = rootLayout.findViewById(R.id.mobile_org_garage_badge);
        closeView = rootLayout.findViewById(R.id.mobile_org_garage_close);
        titleView = rootLayout.findViewById(R.id.mobile_org_garage_title);
        subtitleView = rootLayout.findViewById(R.id.mobile_org_garage_subtitle);
        vehicleList = rootLayout.findViewById(R.id.mobile_org_garage_vehicle_list);
        selectedCard = rootLayout.findViewById(R.id.mobile_org_garage_selected_card);
        selectedAccent = rootLayout.findViewById(R.id.mobile_org_garage_selected_accent);
        selectedNameView = rootLayout.findViewById(R.id.mobile_org_garage_selected_name);
        selectedStatusView = rootLayout.findViewById(R.id.mobile_org_garage_selected_status);
        seatsCard = rootLayout.findViewById(R.id.mobile_org_garage_seats_card);
        seatsLabelView = rootLayout.findViewById(R.id.mobile_org_garage_seats_label);
        seatsValueView = rootLayout.findViewById(R.id.mobile_org_garage_seats_value);
        pageCard = rootLayout.findViewById(R.id.mobile_org_garage_page_card);
        pageLabelView = rootLayout.findViewById(R.id.mobile_org_garage_page_label);
        pageValueView = rootLayout.findViewById(R.id.mobile_org_garage_page_value);
        prevButton = rootLayout.findViewById(R.id.mobile_org_garage_prev);
        nextButton = rootLayout.findViewById(R.id.mobile_org_garage_next);
        searchButton = rootLayout.findViewById(R.id.mobile_org_garage_search);
        spawnButton = rootLayout.findViewById(R.id.mobile_org_garage_spawn);
        emptyView = rootLayout.findViewById(R.id.mobile_org_garage_empty);

        rootLayout.setVisibility(View.GONE);
        // Tapping the dimmed area around the panel closes the menu, which also sends action 5
        // through requestClose.
        rootLayout.setOnClickListener(v -> requestClose());
        if (panelLayout != null) {
            // An empty listener consumes taps inside the panel, so they never reach rootLayout and
            // close the menu.
            panelLayout.setOnClickListener(v -> { });
        }
        if (closeView != null) {
            closeView.setOnClickListener(v -> requestClose());
        }
        if (prevButton != null) {
            prevButton.setOnClickListener(v -> {
                // Repeats the check that updatePagerButtons uses to disable the button, so no page
                // request goes out past either end.
                if (currentPage <= 1) return;
                sendAction(1);
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(v -> {
                if (currentPage >= totalPages) return;
                sendAction(2);
            });
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(v -> showSearchDialog());
        }
        if (spawnButton != null) {
            spawnButton.setOnClickListener(v -> {
                // selectedSlot is -1 when the list is empty, so spawn (action 3 with the slot
                // number) is sent only while some slot is selected.
                if (selectedSlot < 0) return;
                sendCommand("/garagemorgapk 3 " + selectedSlot);
            });
        }

        Util.HideLayout(rootLayout, false);
    }

    /**
     * Entry point for new server data: state is rebuilt from the payload before the view is shown,
     * so the first visible frame already has the new contents.
     */
    public void showPayload(String payload)
    {
        renderPayload(payload);
        show();
    }

    private void renderPayload(String payload)
    {
        // All page and selection state is reset first, so a payload without an "H" line shows page
        // 1 of 1 with the default title and colour.
        selectedSlot = -1;
        currentPage = 1;
        totalPages = 1;
        orgColor = 0xFF2F9CFF;
        String orgName = "Garagem Org";
        ArrayList<VehicleItem> vehicles = new ArrayList<>();

        // Lines: H|name|color|page|pages and V|slot|name|seats|status|occupied|selected
        if (!TextUtils.isEmpty(payload)) {
            String[] lines = payload.split("\n");
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) continue;
                // The -1 limit keeps trailing empty fields, so "V|3|Car|||0|1" still has 7 parts
                // and passes the length check below.
                String[] parts = line.split("\\|", -1);
                if (parts.length < 2) continue;

                if ("H".equals(parts[0]) && parts.length >= 5) {
                    orgName = decode(parts[1]);
                    orgColor = parseColor(parts[2], orgColor);
                    // Each value is raised to at least 1: "0" or a non-number gives 1. Example:
                    // "H|Org%20X|#33AA55|2|5" gives title "Org X", colour 0xFF33AA55 and page 2 of
                    // 5.
                    currentPage = Math.max(1, parseInt(parts[3], 1));
                    totalPages = Math.max(1, parseInt(parts[4], 1));
                    continue;
                }

                // Lines that are too short or have an unknown tag are skipped. A slot that is not
                // a number becomes -1, and the occupied and selected fields count as true only
                // when they are exactly "1".
                if ("V".equals(parts[0]) && parts.length >= 7) {
                    VehicleItem item = new VehicleItem();
                    item.slot = parseInt(parts[1], -1);
                    item.name = decode(parts[2]);
                    item.seats = decode(parts[3]);
                    item.status = decode(parts[4]);
                    item.occupied = parseInt(parts[5], 0) == 1;
                    item.selected = parseInt(parts[6], 0) == 1;
                    vehicles.add(item);
                    // If several lines are flagged as selected, the last one wins.
                    if (item.selected) {
                        selectedSlot = item.slot;
                    }
                }
            }
        }

        // With no flagged vehicle, the first card on the page is chosen; an empty list leaves
        // selectedSlot at -1.
        if (selectedSlot < 0 && !vehicles.isEmpty()) {
            selectedSlot = vehicles.get(0).slot;
        }

        applyOrgPalette();
        setText(titleView, orgName);
        // The count is the number of vehicles on this page only, not the organisation's total.
        setText(subtitleView, "Pagina " + currentPage + " de " + totalPages + " | " + vehicles.size() + " veiculo(s) nesta pagina");
        renderVehicleList(vehicles);
        updateSelectedState(vehicles);
        updatePagerButtons();
    }

    private void renderVehicleList(ArrayList<VehicleItem> vehicles)
    {
        if (vehicleList == null) return;

        // Cards are rebuilt from scratch on each render, so old cards and their slot-bound click
        // listeners never stay behind.
        vehicleList.removeAllViews();
        for (VehicleItem item : vehicles) {
            vehicleList.addView(createVehicleCard(item));
        }

        if (emptyView != null) {
            emptyView.setVisibility(vehicles.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private View createVehicleCard(VehicleItem item)
    {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        // The highlight is decided from selectedSlot at build time, so renderPayload must settle
        // the selection before renderVehicleList runs.
        card.setBackground(createVehicleCardBackground(item.slot == selectedSlot, item.occupied));
        card.setPadding(dp(10), dp(8), dp(10), dp(8));
        card.setClickable(true);
        // Tapping a card only asks the server to select the slot (action 0). The highlight moves
        // when the answering payload is rendered, not right away.
        card.setOnClickListener(v -> sendCommand("/garagemorgapk 0 " + item.slot));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(6);
        card.setLayoutParams(cardParams);

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setBaselineAligned(false);
        card.addView(topRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_hud_car);
        // Unselected icons are pulled 65% toward a pale blue, so only the selected card shows the
        // full organisation colour.
        icon.setColorFilter(item.slot == selectedSlot ? orgColor : blendColor(orgColor, 0xFFAFC3E9, 0.65f));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(14), dp(14));
        iconParams.rightMargin = dp(6);
        topRow.addView(icon, iconParams);

        TextView nameView = new TextView(activity);
        nameView.setText(item.name);
        nameView.setTextColor(Color.WHITE);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextSize(7.2f);
        nameView.setMaxLines(1);
        topRow.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView seatsView = new TextView(activity);
        seatsView.setText(item.seats);
        seatsView.setTextColor(0xFFAFC3E9);
        seatsView.setTextSize(5.3f);
        seatsView.setMaxLines(1);
        LinearLayout.LayoutParams seatsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        seatsParams.topMargin = dp(4);
        card.addView(seatsView, seatsParams);

        TextView statusView = new TextView(activity);
        statusView.setText(item.status);
        // Occupied vehicles get a red status line and free ones a green one, regardless of the
        // organisation colour.
        statusView.setTextColor(item.occupied ? 0xFFFF9B9B : 0xFF8DF0B8);
        statusView.setTypeface(Typeface.DEFAULT_BOLD);
        statusView.setTextSize(5.3f);
        statusView.setMaxLines(1);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(2);
        card.addView(statusView, statusParams);

        return card;
    }

    /**
     * Fills the summary cards from the first vehicle whose slot equals selectedSlot, or shows the
     * placeholder texts when none matches. Spawn is enabled only when a vehicle was found.
     */
    private void updateSelectedState(ArrayList<VehicleItem> vehicles)
    {
        VehicleItem selectedItem = null;
        for (VehicleItem item : vehicles) {
            if (item.slot == selectedSlot) {
                selectedItem = item;
                break;
            }
        }

        if (selectedItem == null) {
            setText(selectedNameView, "Nenhum veiculo selecionado");
            setText(selectedStatusView, "Use buscar para atualizar a lista");
            if (selectedStatusView != null) selectedStatusView.setTextColor(0xFFA7BFE8);
            setText(seatsValueView, "--");
        } else {
            setText(selectedNameView, selectedItem.name);
            // The suffix tells the player whether the vehicle can be taken out, and the text
            // colour turns red when it is occupied.
            setText(selectedStatusView, selectedItem.status + (selectedItem.occupied ? " | indisponivel" : " | pronto para retirar"));
            if (selectedStatusView != null) {
                selectedStatusView.setTextColor(selectedItem.occupied ? 0xFFFF9B9B : blendColor(orgColor, 0xFFFFFFFF, 0.55f));
            }
            setText(seatsValueView, selectedItem.seats);
        }

        setText(pageValueView, currentPage + " / " + totalPages);
        setButtonEnabled(spawnButton, selectedItem != null);
    }

    private void updatePagerButtons()
    {
        // On a single page both buttons are disabled, and they are drawn at 48% opacity by
        // setButtonEnabled.
        setButtonEnabled(prevButton, currentPage > 1);
        setButtonEnabled(nextButton, currentPage < totalPages);
    }

    private void requestClose()
    {
        // The server is told about the close (action 5) before the activity is asked to hide the
        // menu.
        sendAction(5);
        activity.hideMobileOrgGarageMenu();
    }

    /**
     * Builds the search prompt on each open. "Buscar" sends the typed term through sendSearch,
     * "Atualizar" sends a plain refresh (action 4), and "Cancelar" only dismisses.
     */
    private void showSearchDialog()
    {
        EditText input = new EditText(activity);
        input.setHint("Nome do veiculo");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(0xFF0E1830);
        input.setHintTextColor(0xFF8A97B5);
        input.setPadding(dp(10), dp(10), dp(10), dp(10));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Buscar veiculo")
                .setMessage("Digite parte do nome para buscar ou atualize sem filtro.")
                .setView(input)
                .setPositiveButton("Buscar", (dialogInterface, which) -> sendSearch(input.getText() == null ? "" : input.getText().toString()))
                .setNeutralButton("Atualizar", (dialogInterface, which) -> sendAction(4))
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.show();
    }

    private void sendSearch(String rawTerm)
    {
        String term = sanitizeSearch(rawTerm);
        // A blank or whitespace-only term turns into the same unfiltered refresh as the
        // "Atualizar" button.
        if (TextUtils.isEmpty(term)) {
            sendAction(4);
            return;
        }

        sendCommand("/garagemorgapk 4 " + term);
    }

    private String sanitizeSearch(String rawTerm)
    {
        if (rawTerm == null) return "";
        // Line breaks become spaces so the term cannot split the single-line command, and the
        // outer spaces are trimmed.
        return rawTerm.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private void sendAction(int action)
    {
        // Action numbers used here: 1 previous page, 2 next page, 4 refresh, 5 close. Selection
        // (0), spawn (3) and search (4 with a term) add an argument through sendCommand directly.
        sendCommand("/garagemorgapk " + action);
    }

    private void sendCommand(String command)
    {
        // The command is sent to the activity as UTF-8 bytes, so accented search terms keep their
        // multi-byte encoding.
        activity.sendCommandV(command.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Called on every render after orgColor is parsed. It replaces each background drawable and
     * text colour, so colours from an earlier payload never remain.
     */
    private void applyOrgPalette()
    {
        if (panelLayout != null) {
            panelLayout.setBackground(createPanelBackground());
        }

        if (badgeView != null) {
            GradientDrawable badge = new GradientDrawable();
            badge.setShape(GradientDrawable.RECTANGLE);
            badge.setCornerRadius(dp(999));
            badge.setStroke(dp(1), adjustAlpha(orgColor, 0.75f));
            badge.setColor(adjustAlpha(orgColor, 0.24f));
            badgeView.setBackground(badge);
        }

        if (closeView != null) {
            closeView.setTextColor(blendColor(orgColor, 0xFFFFFFFF, 0.66f));
        }

        if (titleView != null) {
            titleView.setTextColor(blendColor(orgColor, 0xFFFFFFFF, 0.74f));
        }

        if (subtitleView != null) {
            subtitleView.setTextColor(blendColor(orgColor, 0xFFBBD0F2, 0.68f));
        }

        if (selectedCard != null) {
            selectedCard.setBackground(createStatCardBackground(0.17f, 0.62f));
        }

        if (selectedAccent != null) {
            GradientDrawable accent = new GradientDrawable();
            accent.setShape(GradientDrawable.RECTANGLE);
            accent.setCornerRadius(dp(4));
            accent.setColor(orgColor);
            selectedAccent.setBackground(accent);
        }

        if (seatsCard != null) {
            seatsCard.setBackground(createStatCardBackground(0.12f, 0.52f));
        }

        if (pageCard != null) {
            pageCard.setBackground(createStatCardBackground(0.12f, 0.52f));
        }

        if (seatsLabelView != null) {
            seatsLabelView.setTextColor(blendColor(orgColor, 0xFF9FD3FF, 0.38f));
        }

        if (pageLabelView != null) {
            pageLabelView.setTextColor(blendColor(orgColor, 0xFF8EEAD8, 0.5f));
        }

        if (prevButton != null) {
            prevButton.setBackground(createActionButtonBackground(false, 0.18f));
            prevButton.setTextColor(blendColor(orgColor, 0xFFE9F2FF, 0.65f));
        }

        if (nextButton != null) {
            nextButton.setBackground(createActionButtonBackground(false, 0.18f));
            nextButton.setTextColor(blendColor(orgColor, 0xFFE9F2FF, 0.65f));
        }

        if (searchButton != null) {
            searchButton.setBackground(createActionButtonBackground(true, 0.92f));
            searchButton.setTextColor(0xFFFFFFFF);
        }

        if (spawnButton != null) {
            spawnButton.setBackground(createActionButtonBackground(true, 0.76f));
            spawnButton.setTextColor(0xFFFFFFFF);
        }

        if (emptyView != null) {
            emptyView.setTextColor(blendColor(orgColor, 0xFF9DB8DD, 0.64f));
        }
    }

    private GradientDrawable createPanelBackground()
    {
        // Both gradient stops stay mostly dark navy; the organisation colour makes up 28% at the
        // top and 14% at the bottom.
        int top = blendColor(0xFF0D234D, orgColor, 0.28f);
        int bottom = blendColor(0xFF09173A, orgColor, 0.14f);
        GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ top, bottom });
        panel.setCornerRadius(dp(22));
        panel.setStroke(dp(1), adjustAlpha(blendColor(orgColor, 0xFFFFFFFF, 0.35f), 0.45f));
        return panel;
    }

    private GradientDrawable createStatCardBackground(float fillAlpha, float strokeAlpha)
    {
        GradientDrawable card = new GradientDrawable();
        card.setShape(GradientDrawable.RECTANGLE);
        card.setCornerRadius(dp(12));
        // The fill is 78% organisation colour over a dark blue, and its alpha is then scaled by
        // fillAlpha, so 0.12 makes a faint wash.
        card.setColor(adjustAlpha(blendColor(orgColor, 0xFF203C73, 0.78f), fillAlpha));
        card.setStroke(dp(1), adjustAlpha(blendColor(orgColor, 0xFFFFFFFF, 0.24f), strokeAlpha));
        return card;
    }

    private GradientDrawable createVehicleCardBackground(boolean selected, boolean occupied)
    {
        GradientDrawable card = new GradientDrawable();
        card.setShape(GradientDrawable.RECTANGLE);
        card.setCornerRadius(dp(12));
        // A selected card gets an almost opaque organisation-colour fill, blended toward a red
        // base when the vehicle is occupied. Unselected cards keep a fixed opaque blue.
        if (selected) {
            int selectedBase = occupied
                    ? blendColor(orgColor, 0xFF8A3048, 0.38f)
                    : blendColor(orgColor, 0xFF1F4D8C, 0.24f);
            card.setColor(adjustAlpha(selectedBase, 0.84f));
            card.setStroke(dp(1), adjustAlpha(orgColor, 0.92f));
        } else {
            card.setColor(0xFF243C74);
            card.setStroke(dp(1), adjustAlpha(blendColor(orgColor, 0xFF89A5D3, 0.66f), 0.36f));
        }
        return card;
    }

    private GradientDrawable createActionButtonBackground(boolean primary, float orgRatio)
    {
        // The right-hand stop uses 0.08 more of the organisation colour, capped at 1. With 0.92
        // (search) it reaches 1.0, so that end is pure orgColor.
        float ratio = Math.max(0f, Math.min(1f, orgRatio));
        int leftBase = primary ? 0xFF5A68F6 : 0xFF2D467C;
        int rightBase = primary ? 0xFF8F6BFF : 0xFF29406F;
        int left = blendColor(leftBase, orgColor, ratio);
        int right = blendColor(rightBase, orgColor, Math.min(1f, 0.08f + ratio));

        GradientDrawable button = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ left, right });
        button.setCornerRadius(dp(20));
        button.setStroke(dp(1), adjustAlpha(blendColor(orgColor, 0xFFFFFFFF, 0.28f), 0.42f));
        return button;
    }

    /**
     * Blends each ARGB channel linearly, with ratio clamped to 0..1, where 0 returns colorA and 1
     * returns colorB. Example: black and white at 0.5 give round(127.5)=128 per channel, so
     * 0xFF808080.
     */
    private int blendColor(int colorA, int colorB, float ratio)
    {
        float clamped = Math.max(0f, Math.min(1f, ratio));
        float inv = 1f - clamped;
        int a = Math.round(Color.alpha(colorA) * inv + Color.alpha(colorB) * clamped);
        int r = Math.round(Color.red(colorA) * inv + Color.red(colorB) * clamped);
        int g = Math.round(Color.green(colorA) * inv + Color.green(colorB) * clamped);
        int b = Math.round(Color.blue(colorA) * inv + Color.blue(colorB) * clamped);
        return Color.argb(a, r, g, b);
    }

    private int adjustAlpha(int color, float factor)
    {
        // Scales only the alpha channel. Example: 0xFF2F9CFF with factor 0.24 gives alpha
        // round(255*0.24)=61, so 0x3D2F9CFF.
        int alpha = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, factor)));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Accepts hex with or without "#". Parsing into a long lets 8-digit ARGB values such as
     * "FF2F9CFF" through, which would overflow Integer.parseInt. Empty or non-hex input returns
     * the fallback.
     */
    private int parseColor(String value, int fallback)
    {
        if (TextUtils.isEmpty(value)) return fallback;
        try {
            String hex = value.startsWith("#") ? value.substring(1) : value;
            long parsed = Long.parseLong(hex, 16);
            // Six digits or fewer are treated as RGB and made fully opaque: "33AA55" becomes
            // 0xFF33AA55.
            if (hex.length() <= 6) {
                return (int) (0xFF000000L | parsed);
            }
            return (int) parsed;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private int parseInt(String value, int fallback)
    {
        try {
            // Catches the NumberFormatException from empty or non-numeric fields, which then take
            // the fallback.
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private String decode(String value)
    {
        // Fields are percent-encoded, so a "|" or newline inside a name cannot break the line
        // format. Uri.decode turns "%20" back into a space.
        if (TextUtils.isEmpty(value)) return "";
        return Uri.decode(value);
    }

    private void setText(TextView view, String value)
    {
        if (view != null) {
            view.setText(value);
        }
    }

    private void setButtonEnabled(TextView view, boolean enabled)
    {
        if (view == null) return;
        view.setEnabled(enabled);
        // Disabled views also stop firing click listeners, and the reduced alpha shows this to the
        // player.
        view.setAlpha(enabled ? 1f : 0.48f);
    }

    /**
     * Marks the menu as open, so a later showWithoutReset may restore it.
     */
    public void show()
    {
        visible = true;
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
        Util.ShowLayout(rootLayout, true);
    }

    public void hide()
    {
        visible = false;
        Util.HideLayout(rootLayout, true);
        rootLayout.setVisibility(View.GONE);
    }

    public void showWithoutReset()
    {
        // Brings back only a menu that was open before hideWithoutReset. After hide() or
        // release(), it stays hidden.
        if (!visible) {
            return;
        }
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    public void hideWithoutReset()
    {
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the menu and clears the open flag, so a later showWithoutReset cannot bring it back.
     */
    public void release()
    {
        hideWithoutReset();
        visible = false;
    }

    private int dp(int value)
    {
        // Converts density-independent pixels to pixels for the current screen. Example: dp(10) at
        // density 2.75 is 27.5, which rounds to 28.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
