/*
 * Shows a full-screen parking menu that lists vehicles parsed from a text payload and turns taps
 * into "/estacionamentoapk <action>[ <slot>]" commands sent through the activity. Data flows from
 * showPayload into renderPayload, which resets and parses state, then builds the cards, the
 * selected-vehicle panel and the pager buttons. The click listeners read the shared fields
 * selectedSlot, currentPage, totalPages and currentVehicles, but never change them. The selection
 * and page shown change only when a new payload is rendered. The visible flag lets the show/hide
 * pairs tell an open menu from one that is only hidden for a moment.
 */
package com.norvatia.game.main.ui;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MobileParkingMenu
{
	/**
	 * The highlight colour for the selected card's stroke, its icon tint and the accent bar.
	 */
	private static final int ACCENT_COLOR = 0xFF2F9CFF;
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
	private final TextView seatsValueView;
	private final View seatsCard;
	private final View pageCard;
	private final TextView pageValueView;
	private final TextView prevButton;
	private final TextView nextButton;
	private final TextView refreshButton;
	private final TextView spawnButton;
	private final TextView emptyView;
	/**
	 * Holds the vehicles from the last rendered payload, so the spawn listener can find the
	 * selected item after rendering has finished.
	 */
	private final ArrayList<VehicleItem> currentVehicles = new ArrayList<>();

	/**
	 * True between show() and hide() or release(); showWithoutReset checks it so that only a menu
	 * that was open can reappear.
	 */
	private boolean visible;
	/**
	 * -1 means nothing is selected; it is set from the payload's selected flag or else from the
	 * first vehicle.
	 */
	private int selectedSlot = -1;
	private int currentPage = 1;
	private int totalPages = 1;
	/**
	 * The fee shown in the subtitle; each render resets it to this default before the header is
	 * read.
	 */
	private int requestPrice = 75000;

	public MobileParkingMenu(SAMP activity)
	{
		this.activity = activity;
		// The layout is inflated with no parent and added with MATCH_PARENT params, so the root
		// covers the whole screen and receives taps outside the panel.
		this.rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_parking_menu, null);
		activity.addContentView(this.rootLayout, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

		this.panelLayout = this.rootLayout.findViewById(R.id.mobile_parking_panel);
		this.badgeView = this.rootLayout.findViewById(R.id.mobile_parking_badge);
		this.closeView = this.rootLayout.findViewById(R.id.mobile_parking_close);
		this.titleView = this.rootLayout.findViewById(R.id.mobile_parking_title);
		this.subtitleView = this.rootLayout.findViewById(R.id.mobile_parking_subtitle);
		this.vehicleList = this.rootLayout.findViewById(R.id.mobile_parking_vehicle_list);
		this.selectedCard = this.rootLayout.findViewById(R.id.mobile_parking_selected_card);
		this.selectedAccent = this.rootLayout.findViewById(R.id.mobile_parking_selected_accent);
		this.selectedNameView = this.rootLayout.findViewById(R.id.mobile_parking_selected_name);
		this.selectedStatusView = this.rootLayout.findViewById(R.id.mobile_parking_selected_status);
		this.seatsCard = this.rootLayout.findViewById(R.id.mobile_parking_seats_card);
		this.seatsValueView = this.rootLayout.findViewById(R.id.mobile_parking_seats_value);
		this.pageCard = this.rootLayout.findViewById(R.id.mobile_parking_page_card);
		this.pageValueView = this.rootLayout.findViewById(R.id.mobile_parking_page_value);
		this.prevButton = this.rootLayout.findViewById(R.id.mobile_parking_prev);
		this.nextButton = this.rootLayout.findViewById(R.id.mobile_parking_next);
		this.refreshButton = this.rootLayout.findViewById(R.id.mobile_parking_refresh);
		this.spawnButton = this.rootLayout.findViewById(R.id.mobile_parking_spawn);
		this.emptyView = this.rootLayout.findViewById(R.id.mobile_parking_empty);

		this.rootLayout.setVisibility(View.GONE);
		// A tap on the backdrop outside the panel closes the menu.
		this.rootLayout.setOnClickListener(view -> requestClose());
		if (this.panelLayout != null)
		{
			// Swallow clicks on the panel so they don't reach the root and close the menu
			this.panelLayout.setOnClickListener(view -> {
			});
		}
		if (this.closeView != null)
		{
			this.closeView.setOnClickListener(view -> requestClose());
		}
		if (this.prevButton != null)
		{
			this.prevButton.setOnClickListener(view -> {
				// The button is also disabled on the first page; this check keeps action 1 from
				// being sent if a click still arrives.
				if (this.currentPage <= 1)
				{
					return;
				}
				// currentPage is not changed here, so the page label stays the same until the next
				// payload is rendered.
				sendAction(1);
			});
		}
		if (this.nextButton != null)
		{
			this.nextButton.setOnClickListener(view -> {
				if (this.currentPage >= this.totalPages)
				{
					return;
				}
				sendAction(2);
			});
		}
		if (this.refreshButton != null)
		{
			// Action 4 asks for the list again; it has no guard because a refresh is valid in any
			// state.
			this.refreshButton.setOnClickListener(view -> sendAction(4));
		}
		if (this.spawnButton != null)
		{
			this.spawnButton.setOnClickListener(view -> {
				// With no selection there is no slot to send.
				if (this.selectedSlot < 0)
				{
					return;
				}
				VehicleItem selectedItem = findSelectedItem();
				if (selectedItem == null)
				{
					return;
				}
				// A vehicle that can be stored sends action 6, otherwise action 3; for example,
				// storable slot 2 sends "/estacionamentoapk 6 2".
				int action = selectedItem.canStore ? 6 : 3;
				sendCommand("/estacionamentoapk " + action + " " + this.selectedSlot);
			});
		}

		Util.HideLayout(this.rootLayout, false);
		// All backgrounds are built in code here instead of coming from the inflated layout.
		applyPalette();
	}

	public void showPayload(String payload)
	{
		// The payload is rendered before show() so the menu never appears with stale content.
		renderPayload(payload);
		show();
	}

	// Payload lines: "H|title|page|pages|price" and "V|slot|name|seats|status|available|selected[|canStore]"
	private void renderPayload(String payload)
	{
		// Every field is reset first, so a payload with no valid header line falls back to page 1
		// of 1 and a fee of 75000.
		this.selectedSlot = -1;
		this.currentPage = 1;
		this.totalPages = 1;
		this.requestPrice = 75000;
		String headerTitle = "Estacionamento";
		ArrayList<VehicleItem> vehicles = new ArrayList<>();

		if (!TextUtils.isEmpty(payload))
		{
			String[] lines = payload.split("\n");
			for (String line : lines)
			{
				if (TextUtils.isEmpty(line))
				{
					continue;
				}
				// A limit of -1 keeps empty trailing fields, so "V|3|Car|4|ok|1|" still splits
				// into 7 parts, and decode turns the empty fields into "".
				String[] parts = line.split("\\|", -1);
				if (parts.length < 2)
				{
					continue;
				}
				String type = parts[0];
				// A header with fewer than 5 fields or a vehicle line with fewer than 7 is
				// skipped, and any other line type is ignored.
				if ("H".equals(type) && parts.length >= 5)
				{
					headerTitle = decode(parts[1]);
					// The values are clamped, so "0" or a non-number becomes page 1, and a
					// negative price becomes 0.
					this.currentPage = Math.max(1, parseInt(parts[2], 1));
					this.totalPages = Math.max(1, parseInt(parts[3], 1));
					this.requestPrice = Math.max(0, parseInt(parts[4], 75000));
				}
				else if ("V".equals(type) && parts.length >= 7)
				{
					VehicleItem item = new VehicleItem();
					item.slot = parseInt(parts[1], -1);
					item.name = decode(parts[2]);
					item.seats = decode(parts[3]);
					item.status = decode(parts[4]);
					item.available = parseInt(parts[5], 0) == 1;
					item.selected = parseInt(parts[6], 0) == 1;
					// The eighth field is optional; when it is missing, canStore is false.
					item.canStore = parts.length >= 8 && parseInt(parts[7], 0) == 1;
					vehicles.add(item);
					// If several lines are flagged as selected, the last one wins.
					if (item.selected)
					{
						this.selectedSlot = item.slot;
					}
				}
			}
		}

		// With no flagged vehicle the first one is chosen; if its slot failed to parse, this
		// leaves -1.
		if (this.selectedSlot < 0 && !vehicles.isEmpty())
		{
			this.selectedSlot = vehicles.get(0).slot;
		}

		this.currentVehicles.clear();
		this.currentVehicles.addAll(vehicles);
		setText(this.titleView, headerTitle);
		// For example, page 2 of 3 with a price of 75000 gives "Pagina 2 de 3 | Taxa: R$75.000".
		setText(this.subtitleView, "Pagina " + this.currentPage + " de " + this.totalPages + " | Taxa: R$" + formatMoney(this.requestPrice));
		renderVehicleList(vehicles);
		updateSelectedState(vehicles);
		updatePagerButtons();
	}

	private void renderVehicleList(ArrayList<VehicleItem> vehicles)
	{
		if (this.vehicleList == null)
		{
			return;
		}

		// The whole list is rebuilt on every render, which drops the old cards and their
		// listeners.
		this.vehicleList.removeAllViews();
		for (VehicleItem item : vehicles)
		{
			this.vehicleList.addView(createVehicleCard(item));
		}

		if (this.emptyView != null)
		{
			this.emptyView.setVisibility(vehicles.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private View createVehicleCard(VehicleItem item)
	{
		LinearLayout card = new LinearLayout(this.activity);
		card.setOrientation(LinearLayout.VERTICAL);
		// This reads selectedSlot, so renderPayload has to settle the selection before it calls
		// renderVehicleList.
		card.setBackground(createVehicleCardBackground(item.slot == this.selectedSlot, item.available));
		card.setPadding(dp(10), dp(8), dp(10), dp(8));
		card.setClickable(true);
		// A tap sends action 0 with the card's slot; the highlight moves only when the resulting
		// payload is rendered.
		card.setOnClickListener(view -> sendCommand("/estacionamentoapk 0 " + item.slot));

		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cardParams.bottomMargin = dp(6);
		card.setLayoutParams(cardParams);

		LinearLayout topRow = new LinearLayout(this.activity);
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		topRow.setBaselineAligned(false);
		card.addView(topRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ImageView icon = new ImageView(this.activity);
		icon.setImageResource(R.drawable.ic_hud_car);
		icon.setColorFilter(item.slot == this.selectedSlot ? ACCENT_COLOR : 0xFFAFC3E9);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(14), dp(14));
		iconParams.rightMargin = dp(6);
		topRow.addView(icon, iconParams);

		TextView nameView = new TextView(this.activity);
		nameView.setText(item.name);
		nameView.setTextColor(0xFFFFFFFF);
		nameView.setTypeface(Typeface.DEFAULT_BOLD);
		// The one-argument setTextSize treats its value as sp.
		nameView.setTextSize(7.2F);
		nameView.setMaxLines(1);
		topRow.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

		TextView seatsView = new TextView(this.activity);
		seatsView.setText(item.seats);
		seatsView.setTextColor(0xFFAFC3E9);
		seatsView.setTextSize(5.3F);
		seatsView.setMaxLines(1);
		LinearLayout.LayoutParams seatsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		seatsParams.topMargin = dp(4);
		card.addView(seatsView, seatsParams);

		TextView statusView = new TextView(this.activity);
		statusView.setText(item.status);
		statusView.setTextColor(getStatusColor(item));
		statusView.setTypeface(Typeface.DEFAULT_BOLD);
		statusView.setTextSize(5.3F);
		statusView.setMaxLines(1);
		LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		statusParams.topMargin = dp(2);
		card.addView(statusView, statusParams);
		return card;
	}

	private void updateSelectedState(ArrayList<VehicleItem> vehicles)
	{
		// This searches the freshly parsed list, which by now holds the same items as
		// currentVehicles.
		VehicleItem selectedItem = findSelectedItem(vehicles);
		if (selectedItem == null)
		{
			setText(this.selectedNameView, "Nenhum veiculo selecionado");
			setText(this.selectedStatusView, "Atualize a lista para carregar veiculos.");
			if (this.selectedStatusView != null)
			{
				this.selectedStatusView.setTextColor(0xFFA7BFE8);
			}
			setText(this.seatsValueView, "--");
			setText(this.spawnButton, "SOLICITAR VEICULO");
			// With nothing selected, the spawn button shows the request label but cannot be
			// pressed.
			setButtonEnabled(this.spawnButton, false);
		}
		else
		{
			setText(this.selectedNameView, selectedItem.name);
			setText(this.selectedStatusView, selectedItem.status);
			if (this.selectedStatusView != null)
			{
				this.selectedStatusView.setTextColor(getStatusColor(selectedItem));
			}
			setText(this.seatsValueView, selectedItem.seats);
			// Storing is always allowed, while a request is enabled only for an available vehicle.
			if (selectedItem.canStore)
			{
				setText(this.spawnButton, "GUARDAR VEICULO");
				setButtonEnabled(this.spawnButton, true);
			}
			else
			{
				setText(this.spawnButton, "SOLICITAR VEICULO");
				setButtonEnabled(this.spawnButton, selectedItem.available);
			}
		}

		// The page label is updated here, and the prev/next buttons in updatePagerButtons.
		setText(this.pageValueView, this.currentPage + " / " + this.totalPages);
	}

	private void updatePagerButtons()
	{
		setButtonEnabled(this.prevButton, this.currentPage > 1);
		setButtonEnabled(this.nextButton, this.currentPage < this.totalPages);
	}

	private void requestClose()
	{
		// Action 5 is sent before the activity hides the menu; the backdrop and the close button
		// both come through here.
		sendAction(5);
		this.activity.hideMobileParkingMenu();
	}

	private void sendAction(int action)
	{
		sendCommand("/estacionamentoapk " + action);
	}

	private void sendCommand(String command)
	{
		// The command is passed on as UTF-8 bytes, not as a String.
		this.activity.sendCommandV(command.getBytes(StandardCharsets.UTF_8));
	}

	private void applyPalette()
	{
		if (this.panelLayout != null)
		{
			this.panelLayout.setBackground(createPanelBackground());
		}
		if (this.selectedCard != null)
		{
			this.selectedCard.setBackground(createStatCardBackground());
		}
		if (this.seatsCard != null)
		{
			this.seatsCard.setBackground(createStatCardBackground());
		}
		if (this.pageCard != null)
		{
			this.pageCard.setBackground(createStatCardBackground());
		}
		if (this.selectedAccent != null)
		{
			// The accent bar is a solid rounded rectangle in the accent colour.
			GradientDrawable accent = new GradientDrawable();
			accent.setShape(GradientDrawable.RECTANGLE);
			accent.setCornerRadius(dp(4));
			accent.setColor(ACCENT_COLOR);
			this.selectedAccent.setBackground(accent);
		}
		if (this.refreshButton != null)
		{
			this.refreshButton.setBackground(createActionButtonBackground(0xFF556AF5, 0xFF7E66FF));
			this.refreshButton.setTextColor(0xFFFFFFFF);
		}
		if (this.spawnButton != null)
		{
			this.spawnButton.setBackground(createActionButtonBackground(0xFFD73255, 0xFFF25555));
			this.spawnButton.setTextColor(0xFFFFFFFF);
		}
	}

	private GradientDrawable createPanelBackground()
	{
		GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF0D234D, 0xFF09173A});
		panel.setCornerRadius(dp(22));
		panel.setStroke(dp(1), 0x6A6DA8E6);
		return panel;
	}

	private GradientDrawable createStatCardBackground()
	{
		GradientDrawable card = new GradientDrawable();
		card.setShape(GradientDrawable.RECTANGLE);
		card.setCornerRadius(dp(12));
		card.setColor(0x40223F70);
		card.setStroke(dp(1), 0x7A6DA8E6);
		return card;
	}

	private GradientDrawable createVehicleCardBackground(boolean selected, boolean available)
	{
		GradientDrawable card = new GradientDrawable();
		card.setShape(GradientDrawable.RECTANGLE);
		card.setCornerRadius(dp(12));
		if (selected)
		{
			// A selected vehicle that is unavailable gets a different fill, but keeps the accent
			// stroke.
			card.setColor(available ? 0xFF2D4E86 : 0xFF57364B);
			card.setStroke(dp(1), ACCENT_COLOR);
		}
		else
		{
			card.setColor(0xFF243C74);
			card.setStroke(dp(1), 0x5A86A5D4);
		}
		return card;
	}

	private GradientDrawable createActionButtonBackground(int startColor, int endColor)
	{
		GradientDrawable button = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
		button.setCornerRadius(dp(20));
		button.setStroke(dp(1), 0x8AC7D8FF);
		return button;
	}

	/**
	 * Any exception, including the one thrown on null or non-numeric text, gives the fallback.
	 */
	private int parseInt(String value, int fallback)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	private String decode(String value)
	{
		if (TextUtils.isEmpty(value))
		{
			return "";
		}
		// Uri.decode resolves %XX escapes, which lets fields carry characters such as "|" or a
		// newline without breaking the line format.
		return Uri.decode(value);
	}

	private String formatMoney(int value)
	{
		// Dots are inserted every three digits from the right, for example 1234567 becomes
		// 1234.567 and then 1.234.567, while a negative value shows as 0.
		String raw = String.valueOf(Math.max(0, value));
		StringBuilder out = new StringBuilder(raw);
		for (int i = out.length() - 3; i > 0; i -= 3)
		{
			out.insert(i, '.');
		}
		return out.toString();
	}

	private void setText(TextView view, String value)
	{
		if (view != null)
		{
			view.setText(value);
		}
	}

	private VehicleItem findSelectedItem()
	{
		return findSelectedItem(this.currentVehicles);
	}

	/**
	 * Returns the first item whose slot equals selectedSlot, or null if none does.
	 */
	private VehicleItem findSelectedItem(ArrayList<VehicleItem> vehicles)
	{
		for (VehicleItem item : vehicles)
		{
			if (item.slot == this.selectedSlot)
			{
				return item;
			}
		}
		return null;
	}

	private int getStatusColor(VehicleItem item)
	{
		if (item == null)
		{
			return 0xFFA7BFE8;
		}
		// Green is used when the vehicle can be stored or is available, or when its status text
		// equals "Guardado" or "Disponivel" ignoring case; anything else is red.
		if (item.canStore || item.available || "Guardado".equalsIgnoreCase(item.status) || "Disponivel".equalsIgnoreCase(item.status))
		{
			return 0xFF8DF0B8;
		}
		return 0xFFFF9B9B;
	}

	private void setButtonEnabled(TextView view, boolean enabled)
	{
		if (view == null)
		{
			return;
		}
		view.setEnabled(enabled);
		// A disabled button is also dimmed to 48% opacity, because the TextView has no disabled
		// style of its own.
		view.setAlpha(enabled ? 1.0F : 0.48F);
	}

	public void show()
	{
		this.visible = true;
		this.rootLayout.setVisibility(View.VISIBLE);
		this.rootLayout.bringToFront();
		Util.ShowLayout(this.rootLayout, true);
	}

	public void hide()
	{
		this.visible = false;
		Util.HideLayout(this.rootLayout, true);
		this.rootLayout.setVisibility(View.GONE);
	}

	/**
	 * Makes the menu visible again only if show() opened it and no hide() or release() has come
	 * since; the content is not touched.
	 */
	public void showWithoutReset()
	{
		if (!this.visible)
		{
			return;
		}
		this.rootLayout.setVisibility(View.VISIBLE);
		this.rootLayout.bringToFront();
	}

	/**
	 * Leaves visible as it is, so a later showWithoutReset can bring the menu back.
	 */
	public void hideWithoutReset()
	{
		this.rootLayout.setVisibility(View.GONE);
	}

	/**
	 * Clears visible after hiding, so a later showWithoutReset does nothing.
	 */
	public void release()
	{
		hideWithoutReset();
		this.visible = false;
	}

	private int dp(int value)
	{
		// Converts dp to pixels with rounding; at a density of 2.0, dp(10) is 20 px.
		return Math.round(value * this.activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * Holds one parsed "V" line.
	 */
	private static class VehicleItem
	{
		int slot;
		String name;
		String seats;
		String status;
		boolean available;
		boolean selected;
		boolean canStore;
	}
}
