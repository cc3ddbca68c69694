/*
 * Builds and drives an in-game job listing menu from a text payload, and runs a timed signing
 * overlay after a job is picked. showPayload parses header and job lines into JobItem values,
 * fills the inflated layout, builds one card per job with drawables made in code, and then shows
 * the root view. Buttons report choices by sending "/empregosapk <action>" commands through the
 * activity; pager buttons only send when the local page state allows, and those page values change
 * only when a new payload is rendered. Picking an enabled card closes the menu and starts a chain
 * of delayed main-looper callbacks that update the overlay text, send the confirm command and
 * finally time out, unless onJobSigned ends the run first. The signing flags and runnable fields
 * are shared by startSigningProcess, cancelSigningProcess, onJobSigned and the hide methods.
 */
package com.norvatia.game.main.ui;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MobileJobsMenu
{
	/**
	 * STATUS_* values are compared with JobItem.style, the parsed eleventh field of a job line,
	 * not with the status text; any other style value takes the default available look.
	 */
	private static final int STATUS_BLOCKED = 1;
	private static final int STATUS_SIGNED = 2;
	/**
	 * Action codes are sent as the argument of "/empregosapk"; ACTION_CONFIRM is only sent
	 * together with a job id, from the signing run.
	 */
	private static final int ACTION_PREV = 0;
	private static final int ACTION_NEXT = 1;
	private static final int ACTION_CONFIRM = 2;
	private static final int ACTION_LEAVE = 3;
	private static final int ACTION_CLOSE = 5;
	/**
	 * Signing timeline in ms from the tap: the text changes at 2000 and 3500, the confirm command
	 * goes out at 4500 (also the progress animation length), and at 12000 the run is abandoned if
	 * it is still active.
	 */
	private static final int SIGNING_INTERMEDIATE_DELAY_MS = 2000;
	private static final int SIGNING_FINAL_DELAY_MS = 3500;
	private static final int SIGNING_FINALIZE_DELAY_MS = 4500;
	private static final int SIGNING_TIMEOUT_DELAY_MS = 12000;
	/**
	 * Also used as the reset value before each parse, so a payload without a header line keeps
	 * this text.
	 */
	private static final String NO_CURRENT_JOB = "Nenhum emprego ativo";

	private final SAMP activity;
	private final ConstraintLayout rootLayout;
	private final View panelLayout;
	private final View headerIconFrame;
	private final ImageView headerIconView;
	private final TextView titleView;
	private final TextView currentJobView;
	private final TextView levelChipView;
	private final TextView closeView;
	private final LinearLayout jobsRow;
	private final TextView emptyView;
	private final TextView prevButton;
	private final LinearLayout dotsRow;
	private final TextView pageView;
	private final TextView nextButton;
	private final TextView leaveButton;
	private final View signingOverlay;
	private final TextView signingText;
	private final View signingProgress;

	/**
	 * Page values are 1-based and clamped to at least 1 by renderPayload; the pager listeners read
	 * them to decide whether a tap is sent.
	 */
	private int currentPage = 1;
	private int totalPages = 1;
	private int playerLevel = 1;
	private boolean hasCurrentJob;
	private String currentJobName = NO_CURRENT_JOB;
	/**
	 * The animator and the four runnables belong to the current signing run; startSigningProcess
	 * replaces them and cancelSigningProcess removes and nulls them.
	 */
	private ObjectAnimator signingAnimator;
	private Runnable signingFinalize;
	private Runnable signingFinalText;
	private Runnable signingMidUpdate;
	private Runnable signingTimeout;
	/**
	 * Bound to the main looper so the delayed callbacks touch views on the UI thread.
	 */
	private final Handler signingHandler = new Handler(Looper.getMainLooper());
	private boolean visible;
	/**
	 * True from a card tap until cancelSigningProcess runs, from the timeout or from onJobSigned;
	 * while true, further taps are ignored and the hide methods leave the run alone.
	 */
	private boolean signingInProgress;
	/**
	 * Records whether setSigningOverlayActive(true) was called, so the matching false call happens
	 * exactly once.
	 */
	private boolean hudHiddenForSigning;
	/**
	 * Job name kept for the success message in case onJobSigned receives an empty name.
	 */
	private String pendingJobName;

	public MobileJobsMenu(SAMP activity)
	{
		this.activity = activity;

		// Inflated without a parent and attached through addContentView with match-parent params,
		// so the menu covers the whole content area.
		rootLayout = (ConstraintLayout)activity.getLayoutInflater().inflate(R.layout.mobile_jobs_menu, null);
		activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
			ConstraintLayout.LayoutParams.MATCH_PARENT,
			ConstraintLayout.LayoutParams.MATCH_PARENT
		));

		panelLayout = rootLayout.findViewById(R.id.mobile_jobs_panel);
		headerIconFrame = rootLayout.findViewById(R.id.mobile_jobs_header_icon_frame);
		headerIconView = rootLayout.findViewById(R.id.mobile_jobs_header_icon);
		titleView = rootLayout.findViewById(R.id.mobile_jobs_title);
		currentJobView = rootLayout.findViewById(R.id.mobile_jobs_current_job);
		levelChipView = rootLayout.findViewById(R.id.mobile_jobs_level_chip);
		closeView = rootLayout.findViewById(R.id.mobile_jobs_close);
		jobsRow = rootLayout.findViewById(R.id.mobile_jobs_cards_row);
		emptyView = rootLayout.findViewById(R.id.mobile_jobs_empty);
		prevButton = rootLayout.findViewById(R.id.mobile_jobs_prev);
		dotsRow = rootLayout.findViewById(R.id.mobile_jobs_dots);
		pageView = rootLayout.findViewById(R.id.mobile_jobs_page);
		nextButton = rootLayout.findViewById(R.id.mobile_jobs_next);
		leaveButton = rootLayout.findViewById(R.id.mobile_jobs_leave_button);
		// Built before the listeners and palette; it returns overlay, text and progress bar in
		// that fixed order, which the three assignments below rely on.
		View[] signingViews = initSigningOverlay();
		signingOverlay = signingViews[0];
		signingText = (TextView)signingViews[1];
		signingProgress = signingViews[2];

		rootLayout.setVisibility(View.GONE);
		// Tapping the area outside the panel closes the menu.
		rootLayout.setOnClickListener(v -> requestClose());

		// An empty listener makes the panel consume its own taps, so taps inside it never reach
		// the root's close listener.
		if (panelLayout != null)
			panelLayout.setOnClickListener(v -> {});

		if (closeView != null)
			closeView.setOnClickListener(v -> requestClose());

		if (prevButton != null)
			prevButton.setOnClickListener(v ->
			{
				// The check uses local state only; the page shown changes when the next payload is
				// rendered, not here.
				if (currentPage <= 1)
					return;

				sendAction(ACTION_PREV);
			});

		if (nextButton != null)
			nextButton.setOnClickListener(v ->
			{
				if (currentPage >= totalPages)
					return;

				sendAction(ACTION_NEXT);
			});

		if (leaveButton != null)
			leaveButton.setOnClickListener(v -> sendAction(ACTION_LEAVE));

		applyPalette();
		Util.HideLayout(rootLayout, false);
	}

	public void showPayload(String payload)
	{
		// Rendering first fills the views before the root becomes visible.
		renderPayload(payload);
		show();
	}

	// Payload lines are pipe-separated: "H|..." carries the header, "J|..." one job card.
	private void renderPayload(String payload)
	{
		// Every header-driven field is reset first, so stale values from an earlier payload never
		// carry over when the new one lacks an "H" line.
		currentPage = 1;
		totalPages = 1;
		playerLevel = 1;
		hasCurrentJob = false;
		currentJobName = NO_CURRENT_JOB;

		String headerTitle = "AGENCIA DE EMPREGOS";
		ArrayList<JobItem> jobs = new ArrayList<>();

		if (!TextUtils.isEmpty(payload))
		{
			// Example header "H|Titulo|2|x|7|Nome|1": page 2, "x" fails to parse so total pages
			// falls back to 1, level 7, current job "Nome", hasCurrentJob true.
			String[] lines = payload.split("\n");

			for (String line : lines)
			{
				if (TextUtils.isEmpty(line))
					continue;

				// The limit -1 keeps trailing empty fields, so a line ending in "|" still has its
				// full field count and empty fields reach decode or parseInt as "".
				String[] parts = line.split("\\|", -1);

				if (parts.length < 2)
					continue;

				// Lines with a known tag but too few fields, and lines with any other tag, are
				// skipped without error; extra fields are ignored.
				if ("H".equals(parts[0]) && parts.length >= 7)
				{
					headerTitle = decode(parts[1]);
					currentPage = Math.max(1, parseInt(parts[2], 1));
					totalPages = Math.max(1, parseInt(parts[3], 1));
					playerLevel = Math.max(1, parseInt(parts[4], 1));
					currentJobName = decode(parts[5]);
					// Only the exact value 1 marks a current job; anything else, including
					// unparsable text, means none.
					hasCurrentJob = parseInt(parts[6], 0) == 1;
				}
				else if ("J".equals(parts[0]) && parts.length >= 11)
				{
					JobItem item = new JobItem();
					item.jobId = parseInt(parts[1], 0);
					item.name = decode(parts[2]);
					item.location = decode(parts[3]);
					// A negative minimum level or salary is clamped to 0; an unparsable job id
					// becomes 0, which gets the default theme and icon.
					item.levelMin = Math.max(0, parseInt(parts[4], 0));
					item.salary = Math.max(0, parseInt(parts[5], 0));
					item.license = decode(parts[6]);
					item.status = decode(parts[7]);
					item.actionText = decode(parts[8]);
					item.enabled = parseInt(parts[9], 0) == 1;
					item.style = parseInt(parts[10], 0);
					// Jobs keep payload order; when several "H" lines appear, the last one wins.
					jobs.add(item);
				}
			}
		}

		setText(titleView, headerTitle);
		setText(levelChipView, "Level " + playerLevel);
		setText(currentJobView, hasCurrentJob
			? "Emprego atual: " + currentJobName
			: "Escolha um emprego disponivel para se candidatar");
		setText(pageView, currentPage + " / " + totalPages);

		// The leave button exists only while the header reports a current job.
		if (leaveButton != null)
			leaveButton.setVisibility(hasCurrentJob ? View.VISIBLE : View.GONE);

		renderJobs(jobs);
		renderDots();

		// setPagerEnabled also dims the disabled buttons.
		setPagerEnabled(prevButton, currentPage > 1);
		setPagerEnabled(nextButton, currentPage < totalPages);
	}

	private void renderDots()
	{
		if (dotsRow == null)
			return;

		// Dots are rebuilt each render; totalPages 3 with currentPage 2 gives widths 6, 14 and 6
		// dp, with a 5 dp gap before the second and third dot.
		dotsRow.removeAllViews();

		for (int page = 1; page <= totalPages; page++)
		{
			View dot = new View(activity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				page == currentPage ? dp(14) : dp(6),
				dp(6)
			);

			if (page > 1)
				lp.leftMargin = dp(5);

			dot.setLayoutParams(lp);
			dot.setBackground(createDotBackground(page == currentPage));
			dotsRow.addView(dot);
		}
	}

	private void renderJobs(ArrayList<JobItem> jobs)
	{
		if (jobsRow == null)
			return;

		jobsRow.removeAllViews();

		if (emptyView != null)
			emptyView.setVisibility(jobs.isEmpty() ? View.VISIBLE : View.GONE);

		for (JobItem job : jobs)
			jobsRow.addView(createJobCard(job));

		// Pads the row to three equal-weight slots with invisible spacers, so one or two cards
		// keep the width they would have on a three-card page; one job adds two spacers, and three
		// or more jobs add none and share the width.
		for (int i = jobs.size(); i < 3; i++)
		{
			View spacer = new View(activity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0,
				ViewGroup.LayoutParams.MATCH_PARENT,
				1.0f
			);
			lp.leftMargin = dp(4);
			lp.rightMargin = dp(4);
			spacer.setLayoutParams(lp);
			spacer.setVisibility(View.INVISIBLE);
			jobsRow.addView(spacer);
		}
	}

	private View createJobCard(JobItem item)
	{
		// The card is a vertical column: a fixed 90 dp hero frame, then a body that takes the
		// remaining height through weight 1.
		LinearLayout card = new LinearLayout(activity);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackground(createCardBackground(item.style));
		card.setPadding(dp(0), dp(0), dp(0), dp(0));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			0,
			ViewGroup.LayoutParams.MATCH_PARENT,
			1.0f
		);
		lp.leftMargin = dp(6);
		lp.rightMargin = dp(6);
		card.setLayoutParams(lp);

		FrameLayout hero = new FrameLayout(activity);
		hero.setBackground(createHeroBackground(item.jobId));
		LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			dp(90)
		);
		card.addView(hero, heroParams);

		// getIdentifier returns 0 when no drawable named "job_banner_<id>" exists; the icon below
		// is then shown in place of the banner.
		int bannerRes = getJobBannerRes(item.jobId);

		if (bannerRes != 0)
		{
			ImageView banner = new ImageView(activity);
			banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
			banner.setImageResource(bannerRes);
			hero.addView(banner, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			));
		}

		ImageView heroIcon = new ImageView(activity);
		heroIcon.setImageResource(getJobIconRes(item.jobId));
		// SRC_IN keeps the icon shape but paints it entirely in the given translucent white.
		heroIcon.setColorFilter(0x36FFFFFF, PorterDuff.Mode.SRC_IN);
		heroIcon.setVisibility(bannerRes != 0 ? View.GONE : View.VISIBLE);
		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(76), dp(76), Gravity.BOTTOM | Gravity.END);
		iconParams.rightMargin = dp(10);
		iconParams.bottomMargin = dp(10);
		hero.addView(heroIcon, iconParams);

		// Added after the banner and icon so the darkening gradient covers them, and before the
		// badge and title so those stay on top, since FrameLayout draws children in add order.
		View heroGlow = new View(activity);
		heroGlow.setBackground(createHeroShadeBackground());
		hero.addView(heroGlow, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		));

		// Empty badge text means no badge view is added at all.
		String badgeText = getBadgeText(item);

		if (!TextUtils.isEmpty(badgeText))
		{
			TextView badge = new TextView(activity);
			badge.setText(badgeText);
			badge.setTextColor(Color.WHITE);
			badge.setTypeface(Typeface.DEFAULT_BOLD);
			badge.setTextSize(6.5f);
			badge.setPadding(dp(10), dp(5), dp(10), dp(5));
			badge.setBackground(createBadgeBackground(item.style));

			FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.START
			);
			badgeParams.leftMargin = dp(10);
			badgeParams.topMargin = dp(10);
			hero.addView(badge, badgeParams);
		}

		LinearLayout heroText = new LinearLayout(activity);
		heroText.setOrientation(LinearLayout.VERTICAL);
		heroText.setPadding(dp(14), dp(0), dp(14), dp(8));
		FrameLayout.LayoutParams heroTextParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM | Gravity.START
		);
		hero.addView(heroText, heroTextParams);

		TextView title = new TextView(activity);
		title.setText(item.name);
		title.setTextColor(Color.WHITE);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(12.2f);
		title.setMaxLines(2);
		heroText.addView(title);

		TextView location = new TextView(activity);
		location.setText(item.location);
		location.setTextColor(0xCFF3E8FF);
		location.setTextSize(6.4f);
		location.setMaxLines(1);
		LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		locationParams.topMargin = dp(4);
		heroText.addView(location, locationParams);

		LinearLayout body = new LinearLayout(activity);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(14), dp(7), dp(14), dp(7));
		card.addView(body, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			0,
			1.0f
		));

		TextView sectionTitle = new TextView(activity);
		// Only blocked cards get the requirements heading; signed and available cards share the
		// info heading.
		sectionTitle.setText(item.style == STATUS_BLOCKED ? "REQUISITOS DO EMPREGO" : "INFORMACOES DO EMPREGO");
		sectionTitle.setTextColor(0xFF4AA9FF);
		sectionTitle.setTypeface(Typeface.DEFAULT_BOLD);
		sectionTitle.setTextSize(5.9f);
		sectionTitle.setMaxLines(1);
		sectionTitle.setEllipsize(TextUtils.TruncateAt.END);
		body.addView(sectionTitle);

		String blockedHint = getBlockedHint(item);

		if (!TextUtils.isEmpty(blockedHint))
		{
			TextView hint = new TextView(activity);
			hint.setText(blockedHint);
			hint.setTextColor(0xFFFF8DAA);
			hint.setTextSize(5.8f);
			hint.setMaxLines(1);
			hint.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);
			hintParams.topMargin = dp(2);
			body.addView(hint, hintParams);
		}

		// These flags recolor the level and license rows, and both are false unless the card is
		// blocked.
		boolean levelMissing = isLevelRequirementMissing(item);
		boolean licenseMissing = isLicenseRequirementMissing(item);

		body.addView(createInfoRow("Level minimo", String.valueOf(item.levelMin), false, levelMissing));
		// Salary uses dot thousands separators from formatMoney, e.g. 1500 becomes "$1.500".
		body.addView(createInfoRow("Salario", "$" + formatMoney(item.salary), true, false));
		body.addView(createInfoRow("Licenca", item.license, false, licenseMissing));

		View divider = new View(activity);
		divider.setBackgroundColor(0x2236294F);
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			dp(1)
		);
		dividerParams.topMargin = dp(5);
		dividerParams.bottomMargin = dp(5);
		body.addView(divider, dividerParams);

		LinearLayout footer = new LinearLayout(activity);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER_VERTICAL);
		body.addView(footer, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));

		TextView status = new TextView(activity);
		status.setText(getStatusLabel(item));
		status.setTextColor(getStatusColor(item.style));
		status.setTypeface(Typeface.DEFAULT_BOLD);
		status.setTextSize(6.5f);
		LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
			0,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			1.0f
		);
		footer.addView(status, statusParams);

		TextView action = new TextView(activity);
		action.setGravity(Gravity.CENTER);
		action.setPadding(dp(12), dp(8), dp(12), dp(8));
		action.setText(item.actionText);
		// A disabled action gets dim text, an alternate background and 0.7 alpha, so it still
		// shows but reads as inactive.
		action.setTextColor(item.enabled ? Color.WHITE : 0x99D7CCE7);
		action.setTypeface(Typeface.DEFAULT_BOLD);
		action.setTextSize(6.6f);
		action.setBackground(createActionButtonBackground(item.style, item.enabled));
		action.setEnabled(item.enabled);
		action.setAlpha(item.enabled ? 1.0f : 0.7f);
		// The listener captures this card's item; the enabled check repeats the view's own
		// disabled state.
		action.setOnClickListener(v ->
		{
			if (!item.enabled)
				return;

			// Starts the timed run instead of sending the confirm command right away.
			startSigningProcess(item.jobId, item.name);
		});
		footer.addView(action, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));

		return card;
	}

	/**
	 * Builds a label/value line: the label takes the spare width through weight 1 and ellipsizes,
	 * while the value wraps its content at the end. warningValue tints both parts and wins over
	 * currency, which only changes the value's color and size.
	 */
	private View createInfoRow(String label, String value, boolean currency, boolean warningValue)
	{
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBaselineAligned(false);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		rowParams.topMargin = dp(3);
		row.setLayoutParams(rowParams);

		TextView labelView = new TextView(activity);
		labelView.setText(label);
		labelView.setTextColor(warningValue ? 0xFFDE7C93 : 0xFF9488B8);
		labelView.setTextSize(6.3f);
		labelView.setMaxLines(1);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		row.addView(labelView, new LinearLayout.LayoutParams(
			0,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			1.0f
		));

		TextView valueView = new TextView(activity);
		valueView.setText(value);
		valueView.setTextColor(warningValue ? 0xFFFF8DAA : (currency ? 0xFFF0C4FF : Color.WHITE));
		valueView.setTypeface(Typeface.DEFAULT_BOLD);
		valueView.setTextSize(currency ? 6.8f : 6.3f);
		valueView.setGravity(Gravity.END);
		valueView.setMaxLines(1);
		valueView.setEllipsize(TextUtils.TruncateAt.END);
		row.addView(valueView, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));

		return row;
	}

	/**
	 * Sends the close action, then asks the activity to hide the menu; used by the outside tap,
	 * the close button and the start of a signing run.
	 */
	private void requestClose()
	{
		sendAction(ACTION_CLOSE);
		activity.hideMobileJobsMenu();
	}

	private void sendAction(int actionId)
	{
		// Example: ACTION_LEAVE sends "/empregosapk 3".
		sendCommand("/empregosapk " + actionId);
	}

	private void sendCommand(String command)
	{
		// The command reaches the activity as UTF-8 bytes.
		activity.sendCommandV(command.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The overlay goes into the activity content view rather than rootLayout, so it stays visible
	 * after the menu root is hidden at the start of a signing run.
	 */
	private View[] initSigningOverlay()
	{
		ViewGroup root = activity.findViewById(android.R.id.content);

		if (root == null)
			root = (ViewGroup)panelLayout;

		LinearLayout overlay = new LinearLayout(activity);
		overlay.setId(View.generateViewId());
		overlay.setOrientation(LinearLayout.VERTICAL);
		overlay.setPadding(dp(14), dp(10), dp(14), dp(10));
		overlay.setBackground(createSigningBackground());
		overlay.setVisibility(View.GONE);

		TextView text = new TextView(activity);
		text.setTextColor(0xFFD7E6FF);
		text.setTextSize(7.2f);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		text.setMaxLines(1);
		text.setEllipsize(TextUtils.TruncateAt.END);
		overlay.addView(text);

		FrameLayout track = new FrameLayout(activity);
		GradientDrawable trackBg = new GradientDrawable();
		trackBg.setColor(0x33224626);
		trackBg.setCornerRadius(dp(4));
		track.setBackground(trackBg);
		LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			dp(6)
		);
		trackParams.topMargin = dp(6);
		overlay.addView(track, trackParams);

		View progress = new View(activity);
		progress.setBackground(createSigningProgress());
		// Starts at zero width; startSigningAnimation grows it.
		progress.setScaleX(0f);
		FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);
		progressParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		track.addView(progress, progressParams);

		ViewGroup.MarginLayoutParams overlayParams = new ViewGroup.MarginLayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		overlayParams.leftMargin = dp(22);
		overlayParams.rightMargin = dp(22);
		overlayParams.topMargin = 0;
		overlayParams.bottomMargin = dp(18);

		// A FrameLayout root gets bottom-centered params copied from the margins above; any other
		// parent receives the plain margin params.
		if (root instanceof FrameLayout)
		{
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(overlayParams);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			overlay.setLayoutParams(lp);
		}
		else
		{
			overlay.setLayoutParams(overlayParams);
		}

		root.addView(overlay);

		return new View[]{overlay, text, progress};
	}

	private void startSigningProcess(int jobId, String jobName)
	{
		// Repeated taps during a run are ignored, so only one confirm command is ever scheduled
		// per run.
		if (signingInProgress)
			return;

		signingInProgress = true;

		if (!hudHiddenForSigning)
		{
			activity.setSigningOverlayActive(true);
			hudHiddenForSigning = true;
		}

		// The flag is set before requestClose, so the hide methods here, which skip
		// cancelSigningProcess while a run is active, keep this run going.
		requestClose();
		setSigningState(true);

		if (signingText != null)
			signingText.setText("Assinando sua carteira, aguarde...");

		startSigningAnimation();

		// Clears callbacks still queued from an earlier run before new runnables replace the
		// fields.
		if (signingFinalize != null)
			signingHandler.removeCallbacks(signingFinalize);

		if (signingMidUpdate != null)
			signingHandler.removeCallbacks(signingMidUpdate);

		if (signingFinalText != null)
			signingHandler.removeCallbacks(signingFinalText);

		if (signingTimeout != null)
			signingHandler.removeCallbacks(signingTimeout);

		// An empty name falls back to "empresa" for the later success message.
		pendingJobName = TextUtils.isEmpty(jobName) ? "empresa" : jobName;

		signingMidUpdate = () ->
		{
			if (signingText != null)
				signingText.setText("Fazendo os ultimos preparativos...");
		};

		signingFinalText = () ->
		{
			if (signingText != null)
				signingText.setText("Documentacao concluida.");
		};

		signingFinalize = () ->
		{
			// For jobId 7 this sends "/empregosapk 2 7". It is sent only once per run, because
			// startSigningProcess ignores further taps until the run ends.
			sendCommand("/empregosapk " + ACTION_CONFIRM + " " + jobId);

			if (signingText != null)
				signingText.setText("Aguardando confirmacao da empresa...");
		};

		// When onJobSigned ends the run first, cancelSigningProcess removes this callback; the
		// flag check covers a run that ended some other way.
		signingTimeout = () ->
		{
			if (!signingInProgress)
				return;

			cancelSigningProcess();
			activity.showInGameNotification("Nao foi possivel confirmar a contratacao.");
		};

		// All four delays count from this moment, so the order is mid text, final text, confirm,
		// then timeout.
		signingHandler.postDelayed(signingMidUpdate, SIGNING_INTERMEDIATE_DELAY_MS);
		signingHandler.postDelayed(signingFinalText, SIGNING_FINAL_DELAY_MS);
		signingHandler.postDelayed(signingFinalize, SIGNING_FINALIZE_DELAY_MS);
		signingHandler.postDelayed(signingTimeout, SIGNING_TIMEOUT_DELAY_MS);
	}

	private void setSigningState(boolean active)
	{
		if (signingOverlay == null)
			return;

		signingOverlay.setVisibility(active ? View.VISIBLE : View.GONE);

		// bringToFront draws the overlay above its siblings in the same parent.
		if (active)
			signingOverlay.bringToFront();
	}

	private void startSigningAnimation()
	{
		if (signingProgress == null)
			return;

		signingProgress.setScaleX(0f);

		// Posted so the view has been laid out and getHeight is known; pivot X 0 makes the bar
		// grow from its left edge.
		signingProgress.post(() ->
		{
			signingProgress.setPivotX(0f);
			signingProgress.setPivotY(signingProgress.getHeight() / 2f);

			// A still-running animator from an earlier run is stopped before a new one takes the
			// field.
			if (signingAnimator != null)
				signingAnimator.cancel();

			signingAnimator = ObjectAnimator.ofFloat(signingProgress, "scaleX", 0f, 1f);
			// The same duration as the confirm delay, so the bar reaches full width just as the
			// confirm command is sent.
			signingAnimator.setDuration(SIGNING_FINALIZE_DELAY_MS);
			signingAnimator.setInterpolator(new DecelerateInterpolator());
			signingAnimator.start();
		});
	}

	/**
	 * Ends a run in any state: removes every pending callback, stops the animation, clears the
	 * flag and pending name, restores the HUD only if it was hidden, and hides the overlay. With
	 * no run active, it only hides the overlay.
	 */
	private void cancelSigningProcess()
	{
		if (signingFinalize != null)
		{
			signingHandler.removeCallbacks(signingFinalize);
			signingFinalize = null;
		}

		if (signingMidUpdate != null)
		{
			signingHandler.removeCallbacks(signingMidUpdate);
			signingMidUpdate = null;
		}

		if (signingFinalText != null)
		{
			signingHandler.removeCallbacks(signingFinalText);
			signingFinalText = null;
		}

		if (signingTimeout != null)
		{
			signingHandler.removeCallbacks(signingTimeout);
			signingTimeout = null;
		}

		if (signingAnimator != null)
		{
			signingAnimator.cancel();
			signingAnimator = null;
		}

		signingInProgress = false;
		pendingJobName = null;

		if (hudHiddenForSigning)
		{
			activity.setSigningOverlayActive(false);
			hudHiddenForSigning = false;
		}

		if (signingOverlay != null)
			signingOverlay.setVisibility(View.GONE);
	}

	/**
	 * The name shown is the argument, else the name saved at tap time, else "empresa".
	 */
	public void onJobSigned(String jobName)
	{
		// pendingJobName is read before cancelSigningProcess, which sets it to null.
		String finalJobName = TextUtils.isEmpty(jobName) ? pendingJobName : jobName;

		if (TextUtils.isEmpty(finalJobName))
			finalJobName = "empresa";

		cancelSigningProcess();
		activity.showInGameNotification("A empresa " + finalJobName + " assinou sua carteira.");
	}

	/**
	 * Each view gets its own newly built drawable, replacing any background from the layout.
	 */
	private void applyPalette()
	{
		if (panelLayout != null)
			panelLayout.setBackground(createPanelBackground());

		if (headerIconFrame != null)
			headerIconFrame.setBackground(createHeaderBadgeBackground());

		if (headerIconView != null)
			headerIconView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		if (levelChipView != null)
			levelChipView.setBackground(createLevelChipBackground());

		if (closeView != null)
			closeView.setBackground(createCloseBackground());

		if (prevButton != null)
			prevButton.setBackground(createPagerButtonBackground());

		// createPagerButtonBackground is called again, so the two pager buttons never share one
		// drawable instance.
		if (nextButton != null)
			nextButton.setBackground(createPagerButtonBackground());

		if (leaveButton != null)
			leaveButton.setBackground(createLeaveButtonBackground());
	}

	private GradientDrawable createPanelBackground()
	{
		GradientDrawable drawable = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0xFF100916, 0xFF0B0611}
		);
		drawable.setCornerRadius(dp(24));
		drawable.setStroke(dp(1), 0x66263757);
		return drawable;
	}

	private GradientDrawable createHeaderBadgeBackground()
	{
		GradientDrawable drawable = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0xFF2E8BFF, 0xFF5BB5FF}
		);
		drawable.setCornerRadius(dp(14));
		return drawable;
	}

	private GradientDrawable createLevelChipBackground()
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0xFF1B1228);
		drawable.setCornerRadius(dp(18));
		drawable.setStroke(dp(1), 0x44304B6F);
		return drawable;
	}

	private GradientDrawable createCloseBackground()
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0xFF1B1220);
		drawable.setCornerRadius(dp(18));
		drawable.setStroke(dp(1), 0x665366A8);
		return drawable;
	}

	private GradientDrawable createPagerButtonBackground()
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0xFF140E1E);
		drawable.setCornerRadius(dp(12));
		drawable.setStroke(dp(1), 0x4440648C);
		return drawable;
	}

	private GradientDrawable createSigningBackground()
	{
		GradientDrawable drawable = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0xFF141D2C, 0xFF1A2A3D}
		);
		drawable.setCornerRadius(dp(12));
		drawable.setStroke(dp(1), 0x44307BA8);
		return drawable;
	}

	private GradientDrawable createSigningProgress()
	{
		GradientDrawable drawable = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0xFF2E8BFF, 0xFF5BB5FF}
		);
		drawable.setCornerRadius(dp(4));
		return drawable;
	}

	private GradientDrawable createLeaveButtonBackground()
	{
		GradientDrawable drawable = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0xFF3A1628, 0xFF5B1F3B}
		);
		drawable.setCornerRadius(dp(18));
		drawable.setStroke(dp(1), 0x666F2E4B);
		return drawable;
	}

	/**
	 * Signed, blocked and any other style each get their own fill and stroke on the same 18 dp
	 * rounded shape.
	 */
	private GradientDrawable createCardBackground(int style)
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(dp(18));

		if (style == STATUS_SIGNED)
		{
			drawable.setColor(0xFF171121);
			drawable.setStroke(dp(1), 0x66537DCC);
		}
		else if (style == STATUS_BLOCKED)
		{
			drawable.setColor(0xFF15101D);
			drawable.setStroke(dp(1), 0x66324E7A);
		}
		else
		{
			drawable.setColor(0xFF17111F);
			drawable.setStroke(dp(1), 0x66335F96);
		}

		return drawable;
	}

	/**
	 * Three stops: the theme's two colors, then the second one again with its alpha scaled by
	 * 0.92. Only the top corners are rounded, so the hero meets the body squarely.
	 */
	private GradientDrawable createHeroBackground(int jobId)
	{
		int[] theme = getJobTheme(jobId);
		GradientDrawable drawable = new GradientDrawable(
			GradientDrawable.Orientation.TL_BR,
			new int[]{theme[0], theme[1], adjustAlpha(theme[1], 0.92f)}
		);
		drawable.setCornerRadii(new float[]
		{
			dp(18), dp(18), dp(18), dp(18),
			dp(0), dp(0), dp(0), dp(0)
		});
		return drawable;
	}

	private GradientDrawable createHeroShadeBackground()
	{
		return new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0x08000000, 0x28000000, 0xD912091D}
		);
	}

	/**
	 * Blocked badges use the red gradient; every other style uses the blue one.
	 */
	private GradientDrawable createBadgeBackground(int style)
	{
		int start = style == STATUS_BLOCKED ? 0xFFF34B66 : 0xFF2E8BFF;
		int end = style == STATUS_BLOCKED ? 0xFFAF2C63 : 0xFF5BB5FF;
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{start, end});
		drawable.setCornerRadius(dp(10));
		return drawable;
	}

	/**
	 * Enabled buttons use the blue gradient whatever the style; disabled signed cards get the
	 * purple gradient, and other disabled cards get a flat fill.
	 */
	private GradientDrawable createActionButtonBackground(int style, boolean enabled)
	{
		GradientDrawable drawable;

		if (enabled)
		{
			drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF2E8BFF, 0xFF5BB5FF});
			drawable.setStroke(dp(1), 0x669ACBFF);
		}
		else
		{
			if (style == STATUS_SIGNED)
			{
				drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF312551, 0xFF473673});
				drawable.setStroke(dp(1), 0x665A4694);
			}
			else
			{
				drawable = new GradientDrawable();
				drawable.setColor(0xFF1D1629);
				drawable.setStroke(dp(1), 0x443B2E54);
			}
		}

		drawable.setCornerRadius(dp(14));
		return drawable;
	}

	private GradientDrawable createDotBackground(boolean active)
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(dp(8));
		drawable.setColor(active ? 0xFF4AA9FF : 0x473B2A58);
		return drawable;
	}

	/**
	 * Two gradient colors per job id from 1 to 19; any other id, including 0 from a failed parse,
	 * gets the default pair.
	 */
	private int[] getJobTheme(int jobId)
	{
		switch (jobId)
		{
			case 1: return new int[]{0xFFFF636A, 0xFF7C30C4};
			case 2: return new int[]{0xFF4AA9FF, 0xFF7B53FF};
			case 3: return new int[]{0xFF2DD59B, 0xFF2385DA};
			case 4: return new int[]{0xFF3CCBFF, 0xFF2255C9};
			case 5: return new int[]{0xFFF3C46A, 0xFFC1781C};
			case 6: return new int[]{0xFFFFAA42, 0xFFE7612C};
			case 7: return new int[]{0xFFEE4F6E, 0xFF9028CB};
			case 8: return new int[]{0xFF69D05A, 0xFF2D8A4C};
			case 9: return new int[]{0xFFFF7C41, 0xFFD73374};
			case 10: return new int[]{0xFF8ACD54, 0xFF4E862D};
			case 11: return new int[]{0xFF9393A8, 0xFF4B4B62};
			case 12: return new int[]{0xFF4AC4FF, 0xFF3268FF};
			case 13: return new int[]{0xFFFF6B61, 0xFFE53E78};
			case 14: return new int[]{0xFFFFC045, 0xFFB36B21};
			case 15: return new int[]{0xFFFF9CD4, 0xFF8A62FF};
			case 16: return new int[]{0xFFA86EFF, 0xFF6B39DE};
			case 17: return new int[]{0xFF5BD3FF, 0xFF3567FF};
			case 18: return new int[]{0xFF69F0C3, 0xFF1FA2E6};
			case 19: return new int[]{0xFFB86FFF, 0xFF5E59F6};
			default: return new int[]{0xFF7A57D6, 0xFF3B245C};
		}
	}

	private int getStatusColor(int style)
	{
		if (style == STATUS_SIGNED)
			return 0xFF5BA4FF;
		if (style == STATUS_BLOCKED)
			return 0xFFFF7D96;
		return 0xFF66E6A0;
	}

	/**
	 * The icon shows only when no banner exists; unlisted ids use the people icon.
	 */
	private int getJobIconRes(int jobId)
	{
		switch (jobId)
		{
			case 1:
			case 3:
			case 7:
				return R.drawable.ic_hud_interactions;
			case 4:
			case 6:
			case 16:
			case 18:
				return R.drawable.ic_hud_motor_car;
			case 9:
			case 13:
			case 15:
			case 17:
				return R.drawable.ic_hud_car;
			case 10:
			case 14:
				return R.drawable.ic_hud_backpack;
			default:
				return R.drawable.ic_people;
		}
	}

	private int getJobBannerRes(int jobId)
	{
		return activity.getResources().getIdentifier("job_banner_" + jobId, "drawable", activity.getPackageName());
	}

	/**
	 * Checks run in the same priority order as getBlockedHint, so a blocked card missing both
	 * level and license shows the level badge.
	 */
	private String getBadgeText(JobItem item)
	{
		if (item.style == STATUS_SIGNED)
			return "Emprego atual";
		if (item.style == STATUS_BLOCKED && isLevelRequirementMissing(item))
			return "Nivel " + item.levelMin;
		if (item.style == STATUS_BLOCKED && isLicenseRequirementMissing(item))
			return item.license;
		if (item.style == STATUS_BLOCKED && isOrgRequirementBlocked(item))
			return "Org restrita";
		if (item.style == STATUS_BLOCKED && isCurrentJobBlocked(item))
			return "Sair do atual";
		return "";
	}

	private String getDecoratedStatus(JobItem item)
	{
		if (item.style == STATUS_SIGNED)
			return "\u2713 " + item.status;
		if (item.style == STATUS_BLOCKED)
			return "\u25B3 " + item.status;
		return "\u2713 " + item.status;
	}

	/**
	 * Signed cards show a fixed label; all others show the status text from the payload.
	 */
	private String getStatusLabel(JobItem item)
	{
		if (item.style == STATUS_SIGNED)
			return "Emprego atual";
		return item.status;
	}

	/**
	 * All three conditions must hold. Example: levelMin 10, playerLevel 7 and status "Insuf.
	 * level" give true; the same card with playerLevel 12 gives false.
	 */
	private boolean isLevelRequirementMissing(JobItem item)
	{
		return item.style == STATUS_BLOCKED && item.levelMin > playerLevel && item.status != null && item.status.startsWith("Insuf.");
	}

	private boolean isLicenseRequirementMissing(JobItem item)
	{
		return item.style == STATUS_BLOCKED && item.status != null && (item.status.startsWith("Licenca") || item.status.startsWith("Licencas"));
	}

	private boolean isOrgRequirementBlocked(JobItem item)
	{
		// Case-insensitive substring check, so any status containing "org" anywhere matches.
		return item.style == STATUS_BLOCKED && item.status != null && item.status.toLowerCase().contains("org");
	}

	private boolean isCurrentJobBlocked(JobItem item)
	{
		// Exact match ignoring case; a null status gives false.
		return item.style == STATUS_BLOCKED && "Saia do emprego atual".equalsIgnoreCase(item.status);
	}

	private String getBlockedHint(JobItem item)
	{
		if (isLevelRequirementMissing(item))
			return "Falta atingir o level minimo para liberar esse emprego.";
		if (isLicenseRequirementMissing(item))
			return "Voce precisa completar a licenca exigida para se candidatar.";
		if (isOrgRequirementBlocked(item))
			return "Esse emprego exige ficar sem org ou em org permitida.";
		if (isCurrentJobBlocked(item))
			return "Saia do emprego atual antes de tentar se candidatar aqui.";
		return "";
	}

	private void setPagerEnabled(TextView button, boolean enabled)
	{
		if (button == null)
			return;

		button.setEnabled(enabled);
		button.setAlpha(enabled ? 1.0f : 0.35f);
	}

	/**
	 * Any exception, including the NumberFormatException for null, empty or non-numeric text,
	 * returns the fallback.
	 */
	private int parseInt(String value, int fallback)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception ex)
		{
			return fallback;
		}
	}

	/**
	 * Null and empty both become ""; otherwise percent escapes are decoded, e.g. "A%20B" becomes
	 * "A B".
	 */
	private String decode(String value)
	{
		if (TextUtils.isEmpty(value))
			return "";

		return Uri.decode(value);
	}

	/**
	 * Negative amounts print as 0. Example 1234567: a dot is inserted at index 4 giving
	 * "1234.567", then at index 1 giving "1.234.567"; amounts below 1000 get no separator.
	 */
	private String formatMoney(int amount)
	{
		String raw = String.valueOf(Math.max(0, amount));
		StringBuilder builder = new StringBuilder(raw);
		for (int index = builder.length() - 3; index > 0; index -= 3)
			builder.insert(index, '.');
		return builder.toString();
	}

	private void setText(TextView view, String value)
	{
		if (view != null)
			view.setText(value);
	}

	/**
	 * When already visible, this only restores alpha and visibility through showWithoutReset;
	 * otherwise it shows through Util.ShowLayout and marks the menu visible.
	 */
	public void show()
	{
		if (visible)
		{
			showWithoutReset();
			return;
		}

		Util.ShowLayout(rootLayout, true);
		// Raises the menu above its sibling views in the same parent.
		rootLayout.bringToFront();
		visible = true;
	}

	/**
	 * A running signing continues after hiding; cancelSigningProcess only runs when no signing is
	 * active.
	 */
	public void hide()
	{
		if (!visible)
			return;

		if (!signingInProgress)
			cancelSigningProcess();
		Util.HideLayout(rootLayout, true);
		visible = false;
	}

	/**
	 * Shows the menu immediately, without Util.ShowLayout and without touching the visible flag.
	 */
	public void showWithoutReset()
	{
		rootLayout.setAlpha(1.0f);
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.bringToFront();
	}

	/**
	 * Hides the menu immediately; visible stays unchanged, so show() may still treat the menu as
	 * visible.
	 */
	public void hideWithoutReset()
	{
		if (!signingInProgress)
			cancelSigningProcess();
		rootLayout.setAlpha(0.0f);
		rootLayout.setVisibility(View.GONE);
	}

	/**
	 * Clearing visible makes a later show() go through the full Util.ShowLayout path.
	 */
	public void release()
	{
		hideWithoutReset();
		visible = false;
	}

	/**
	 * Example: alpha 255 with factor 0.92 gives round(234.6) = 235. The result is clamped to
	 * 0..255, and the RGB bits are kept.
	 */
	private int adjustAlpha(int color, float factor)
	{
		int original = Color.alpha(color);
		int alpha = Math.min(255, Math.max(0, Math.round(original * factor)));
		return (alpha << 24) | (color & 0x00FFFFFF);
	}

	/**
	 * Converts dp to pixels with the display density, rounded; at density 2.0, dp(6) is 12.
	 */
	private int dp(int value)
	{
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * One parsed "J" line, filled by renderPayload from fields 1 to 10 in order; style drives the
	 * colors, badges and hints.
	 */
	private static class JobItem
	{
		int jobId;
		String name;
		String location;
		int levelMin;
		int salary;
		String license;
		String status;
		String actionText;
		boolean enabled;
		int style;
	}
}
