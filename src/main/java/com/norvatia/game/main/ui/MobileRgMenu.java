package com.norvatia.game.main.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobileRgMenu
{

    /**
     * Static display data for insignia names, shared by every instance. Keys must be lowercase
     * because getInsigniaInfo lowercases the name before matching. Lookup walks this map in
     * insertion order and returns the first key that is a substring of the name, so a longer key
     * has to come before any shorter key it contains: "programador oficial" resolves to the
     * "Desenvolvedor" entry only because it sits above "programador". "beta" comes before "fui
     * beta", but both map to the same display values.
     */
    private static final Map<String, InsigniaInfo> INSIGNIAS_MAP = new LinkedHashMap<String, InsigniaInfo>() {{
        put("influenciador oficial", new InsigniaInfo("🌟", "Influenciador Oficial", 0xFF00C2FF));
        put("beta", new InsigniaInfo("🧪", "Beta Tester", 0xFF8A63FF));
        put("fui beta", new InsigniaInfo("🧪", "Beta Tester", 0xFF8A63FF));
        put("dono do servidor", new InsigniaInfo("👑", "Fundador", 0xFFFFC654));
        put("dono", new InsigniaInfo("👑", "Dono", 0xFFFFC654));
        put("programador oficial", new InsigniaInfo("💻", "Desenvolvedor", 0xFF5EECBA));
        put("programador", new InsigniaInfo("💻", "Programador", 0xFF5EECBA));
        put("equipe gold", new InsigniaInfo("🏅", "Equipe Gold", 0xFFFFD452));
        put("moderador", new InsigniaInfo("🛡️", "Moderador", 0xFF7FDBFF));
        put("helper", new InsigniaInfo("🤝", "Helper", 0xFF92E5FF));
        put("vip", new InsigniaInfo("💎", "VIP", 0xFFFF69B4));
        put("novato", new InsigniaInfo("🌱", "Novato", 0xFF90EE90));
        put("veterano", new InsigniaInfo("⭐", "Veterano", 0xFFFFD700));
        put("streamer", new InsigniaInfo("🎬", "Streamer", 0xFFFF4500));
        put("youtuber", new InsigniaInfo("📺", "Youtuber", 0xFFFF0000));
        put("contribuidor", new InsigniaInfo("🎁", "Contribuidor", 0xFF32CD32));
        put("apoiador", new InsigniaInfo("❤️", "Apoiador", 0xFFFF1493));
    }};
    
    // Mapa dinâmico para insígnias carregadas do servidor
    private static final Map<String, InsigniaInfo> DYNAMIC_INSIGNIAS_MAP = new HashMap<>();

    /**
     * Immutable title and body of one card, plus the position the section arrived in. That
     * position is the last tie-break when cards are sorted, and a merged card keeps the smaller of
     * its two positions.
     */
    private static final class SectionData
    {
        private final String title;
        private final String body;
        private final int order;

        private SectionData(String title, String body, int order)
        {
            this.title = title;
            this.body = body;
            this.order = order;
        }
    }

    /**
     * Classifies a section by the housing words in its title or body. Only MIXED gets the
     * two-bucket housing card; the other values only affect column, sort order, accent and grid
     * choice.
     */
    private enum HousingSectionType
    {
        NONE,
        FIXED_ONLY,
        RENTAL_ONLY,
        MIXED
    }

    /**
     * Target buckets for regroupSections. NONE means the line is not moved into a bucket and stays
     * in a passthrough card named after its source section.
     */
    private enum CanonicalSection
    {
        NONE,
        ACCOUNT,
        ECONOMY,
        STATUS,
        ILLEGALS,
        PROFESSION,
        FIXED,
        RENTAL
    }

    /**
     * One trimmed, non-empty body line. When a colon appears after the first character, the text
     * before it becomes the label and the text after it the value; raw always keeps the whole
     * trimmed line.
     */
    private static final class SectionLine
    {
        private final String label;
        private final String value;
        private final String raw;

        private SectionLine(String label, String value, String raw)
        {
            this.label = label;
            this.value = value;
            this.raw = raw;
        }

        /**
         * Only lines split at a colon have a label. For example "Banco: 500" has label "Banco" and
         * value "500", while ":500" has its colon at index 0 and stays unstructured.
         */
        private boolean hasStructuredValue()
        {
            return !TextUtils.isEmpty(label);
        }
    }

    /**
     * Collects the lines destined for one output card under a fixed title. addLine drops null or
     * empty input and trims the rest.
     */
    private static final class SectionBuilder
    {
        private final String title;
        private final List<String> lines = new ArrayList<>();

        private SectionBuilder(String title)
        {
            this.title = title;
        }

        private void addLine(String line)
        {
            if(!TextUtils.isEmpty(line))
                lines.add(line.trim());
        }

        private boolean hasContent()
        {
            return !lines.isEmpty();
        }

        private String buildBody()
        {
            // Joins the lines with newlines so the built body can be split again by
            // parseSectionLines when the card is drawn.
            return TextUtils.join("\n", lines);
        }
    }

    /**
     * Host activity. It supplies the Context for every created view, the close callback, in-game
     * notifications, the clipboard service and the display density used by dp.
     */
    private final SAMP activity;

    private final ConstraintLayout rootLayout;

    private final ConstraintLayout panelLayout;

    private final TextView nameView;

    private final TextView sinceView;

    private final TextView idView;

    private final TextView summaryView;

    private final TextView copyPhoneButton;

    private final LinearLayout badgeRow;

    private final TextView badgeHintView;

    /**
     * Section columns that receive the cards. Insignia and housing cards go to the left column and
     * all others to the right; the fallback message card always goes to the right.
     */
    private final LinearLayout leftSectionColumn;

    private final LinearLayout rightSectionColumn;

    /**
     * Phone number taken from the first C section that yields one. While it is null or empty the
     * copy button stays hidden and a copy attempt only shows a notice.
     */
    private String rgPhoneNumber;

    private String selectedBadgeLabel;

    /**
     * Tracks whether show() has made the overlay visible. hide() and show() use it to choose their
     * path; showWithoutReset and hideWithoutReset leave it unchanged, and release() clears it.
     */
    private boolean visible;

    /**
     * Inflates the overlay without a parent and attaches it to the activity's content at full
     * width and height, then looks up the child views. The view lookups other than the panel and
     * the columns are null-checked before use, so a layout without them still renders.
     */
    public MobileRgMenu(SAMP activity)
    {
        this.activity = activity;

        this.rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_rg_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        ));

        this.panelLayout = rootLayout.findViewById(R.id.mobile_rg_panel);
        this.nameView = rootLayout.findViewById(R.id.mobile_rg_name);
        this.sinceView = rootLayout.findViewById(R.id.mobile_rg_since);
        this.idView = rootLayout.findViewById(R.id.mobile_rg_account_id);
        this.summaryView = rootLayout.findViewById(R.id.mobile_rg_summary);
        this.copyPhoneButton = rootLayout.findViewById(R.id.mobile_rg_copy_phone);
        this.badgeRow = rootLayout.findViewById(R.id.mobile_rg_badges_row);
        this.badgeHintView = rootLayout.findViewById(R.id.mobile_rg_badge_hint);
        this.leftSectionColumn = rootLayout.findViewById(R.id.mobile_rg_left_sections);
        this.rightSectionColumn = rootLayout.findViewById(R.id.mobile_rg_right_sections);

        // The overlay starts hidden; it becomes visible only through show().
        rootLayout.setVisibility(View.GONE);
        // A tap on the backdrop around the panel asks the activity to close the menu.
        rootLayout.setOnClickListener(v -> activity.hideMobileRgMenu());
        // The empty listener consumes taps on the panel itself, so taps inside the card do not
        // fall through to the backdrop and close the menu.
        panelLayout.setOnClickListener(v -> {
        });

        final View closeButton = rootLayout.findViewById(R.id.mobile_rg_close);
        if(closeButton != null)
            closeButton.setOnClickListener(v -> activity.hideMobileRgMenu());

        if(copyPhoneButton != null)
            copyPhoneButton.setOnClickListener(v -> copyRgPhoneNumber());

        Util.HideLayout(rootLayout, false);
    }
    
    /**
     * Atualiza o mapa de insígnias dinamicamente a partir da lista do servidor
     * Formato esperado: "nome|icon|displayName|colorHex;nome2|icon2|displayName2|colorHex2;..."
     * Exemplo: "beta|🧪|Beta Tester|8A2CFF;moderador|🛡️|Moderador|7F00FF;..."
     */
    public static void updateInsigniasFromServer(String insigniaData)
    {
        // Reutiliza a mesma lógica de loadDynamicInsignias para consistência
        loadDynamicInsignias(insigniaData);
    }

    /**
     * Renderiza o payload recebido e exibe o menu.
     */
    public void showPayload(String payload)
    {
        // Content is rebuilt before show() runs, so the overlay never appears with the previous
        // player's data. A call while the menu is already visible re-renders in place, because
        // show() then only re-asserts visibility.
        renderPayload(payload);
        show();
    }

    /**
     * Resets every view to placeholder text, then parses the payload one line at a time. Header
     * and summary records write straight into their views, while C records are collected and only
     * drawn after all lines are read. This lets sections from the whole payload be regrouped and
     * sorted together rather than in arrival order.
     */
    private void renderPayload(String payload)
    {
        // Cards are appended to the columns, so without this clear each payload would stack its
        // cards under the previous one's.
        clearSectionColumns();

        if(nameView != null)
            nameView.setText("Registro Geral");

        if(sinceView != null)
            sinceView.setText("Sem dados");

        if(idView != null)
            idView.setText("Conta #0");

        if(summaryView != null)
            summaryView.setText("Informacoes indisponiveis.");

        // Dropping the old number ensures the copy button cannot copy a number from an earlier
        // payload that lacks a phone line.
        rgPhoneNumber = null;
        if(copyPhoneButton != null)
            copyPhoneButton.setVisibility(View.GONE);

        clearBadges();

        // A null or empty payload produces a single fallback card in the right column and keeps
        // all placeholder header texts.
        if(TextUtils.isEmpty(payload))
        {
            addSectionCard("RG", "Nenhuma informacao foi recebida do servidor.");
            return;
        }

        final List<SectionData> sections = new ArrayList<>();
        final String[] lines = payload.split("\n");
        for(String line : lines)
        {
            if(TextUtils.isEmpty(line))
                continue;

            final String[] parts = line.split("\\|", -1);
            // A line without any pipe cannot carry a type and a value, so it is skipped.
            if(parts.length < 2)
                continue;

            if("H".equals(parts[0]))
            {
                // Example: "H|Nome|X|42" sets the name to "Nome", the date line to "Membro desde
                // X" and the id to "Conta #42", each decoded with decodeField first.
                if(nameView != null)
                    nameView.setText(decodeField(parts[1]));

                if(parts.length > 2 && sinceView != null)
                    sinceView.setText("Membro desde " + decodeField(parts[2]));

                if(parts.length > 3 && idView != null)
                    idView.setText("Conta #" + decodeField(parts[3]));
            }
            else if("M".equals(parts[0]))
            {
                if(summaryView != null)
                    summaryView.setText(parts.length > 1 ? decodeField(parts[1]) : "");
            }
            else if("I".equals(parts[0]) && parts.length >= 2)
            {
                // Carrega insígnias dinamicamente do servidor
                loadDynamicInsignias(decodeField(parts[1]));
            }
            else if("B".equals(parts[0]) && parts.length >= 6)
            {
                // Linhas de flags de insígnias são ignoradas.
            }
            else if("C".equals(parts[0]) && parts.length >= 3)
            {
                // Title and body are percent-decoded, so a body can carry newlines as escapes and
                // still arrive on a single payload line.
                final String title = decodeField(parts[1]);
                final String body = decodeField(parts[2]);
                // Once a number is found, later sections are not scanned, so the first section
                // with a usable phone line wins.
                if(TextUtils.isEmpty(rgPhoneNumber))
                {
                    final String extractedPhone = extractPhoneNumber(title, body);
                    if(!TextUtils.isEmpty(extractedPhone))
                        rgPhoneNumber = extractedPhone;
                }
                // The current list size is the arrival index, so sections are numbered 0, 1, 2 in
                // payload order for the final sort tie-break.
                sections.add(new SectionData(title, body, sections.size()));
            }
        }

        // Regrouping runs before the empty check because a C section whose body is empty
        // contributes no lines and can leave nothing to draw.
        final List<SectionData> regroupedSections = regroupSections(sections);

        if(regroupedSections.isEmpty())
            addSectionCard("RG", "Nenhuma informacao foi recebida do servidor.");
        else
            renderSections(regroupedSections);

        // Visibility is set only after every line has been read, because the phone can come from
        // any C section.
        if(copyPhoneButton != null)
            copyPhoneButton.setVisibility(TextUtils.isEmpty(rgPhoneNumber) ? View.GONE : View.VISIBLE);
    }

    /**
     * Empties the badge row, hides it and the hint, and forgets the selected label, so no badge
     * state carries over from the previous payload.
     */
    private void clearBadges()
    {
        if(badgeRow != null)
        {
            badgeRow.removeAllViews();
            badgeRow.setVisibility(View.GONE);
        }

        if(badgeHintView != null)
        {
            badgeHintView.setText("");
            badgeHintView.setVisibility(View.GONE);
        }

        selectedBadgeLabel = null;
    }

    private void renderBadges(String[] parts)
    {
        if(badgeRow == null || badgeHintView == null)
            return;

        badgeRow.removeAllViews();
        badgeHintView.setText("");
        badgeHintView.setVisibility(View.GONE);

        addBadgeIfEnabled(parseInt(parts[1]) == 1, "▶", "Influenciador oficial", 0xFF00C2FF, 0xFF1278FF);
        addBadgeIfEnabled(parseInt(parts[2]) == 1, "β", "Fui beta", 0xFF8A63FF, 0xFF4A39D5);
        addBadgeIfEnabled(parseInt(parts[3]) == 1, "♛", "Dono do servidor", 0xFFFFC654, 0xFFFF8C1A);
        addBadgeIfEnabled(parseInt(parts[4]) == 1, "</>", "Programador oficial", 0xFF5EECBA, 0xFF129B70);
        addBadgeIfEnabled(parseInt(parts[5]) == 1, "G", "Equipe Gold", 0xFFFFD452, 0xFFC69A0A);

        badgeRow.setVisibility(badgeRow.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addBadgeIfEnabled(boolean enabled, String symbol, String label, int startColor, int endColor)
    {
        if(!enabled || badgeRow == null || badgeHintView == null)
            return;

        final TextView badgeView = new TextView(activity);
        badgeView.setText(symbol);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize("</>".equals(symbol) ? 5.8f : 7.3f);
        badgeView.setTypeface(Typeface.DEFAULT_BOLD);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setPadding(dp(1), 0, dp(1), 0);

        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(7));
        background.setOrientation(GradientDrawable.Orientation.TL_BR);
        background.setColors(new int[] { startColor, endColor });
        background.setStroke(dp(1), 0x55FFFFFF);
        badgeView.setBackground(background);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(18), dp(16));
        params.rightMargin = dp(3);
        badgeView.setLayoutParams(params);
        badgeView.setOnClickListener(v -> {
            if(TextUtils.equals(selectedBadgeLabel, label) && badgeHintView.getVisibility() == View.VISIBLE)
            {
                selectedBadgeLabel = null;
                badgeHintView.setText("");
                badgeHintView.setVisibility(View.GONE);
                return;
            }

            selectedBadgeLabel = label;
            badgeHintView.setText(label);
            badgeHintView.setVisibility(View.VISIBLE);
        });
        badgeRow.addView(badgeView);
    }

    /**
     * Merges sections whose titles are equal after lowercasing and accent stripping, concatenating
     * their bodies with a newline and keeping the first title. After regroupSections this can
     * still happen between passthrough titles such as "Veiculos" and "Veículos". The merged list
     * is sorted and each card is sent to its column.
     */
    private void renderSections(List<SectionData> sections)
    {
        final Map<String, SectionData> aggregated = new LinkedHashMap<>();
        for(SectionData section : sections)
        {
            final String normalizedTitle = normalize(section.title).trim();
            // When the normalized title is empty the raw title is the key, and a null title
            // becomes "", so untitled sections merge with each other.
            final String key = TextUtils.isEmpty(normalizedTitle) ? (section.title != null ? section.title : "") : normalizedTitle;
            if(aggregated.containsKey(key))
            {
                final SectionData current = aggregated.get(key);
                final String mergedBody = current.body + "\n" + section.body;
                final int mergedOrder = Math.min(current.order, section.order);
                aggregated.put(key, new SectionData(current.title, mergedBody, mergedOrder));
            }
            else
            {
                aggregated.put(key, section);
            }
        }

        final List<SectionData> aggregatedList = new ArrayList<>(aggregated.values());

        // Sorts by section priority (0 to 6), then by housing order (fixed 0, rental 1, mixed 2,
        // other 3), then by arrival index. For example, "Conta e identidade" (0) precedes
        // "Economia" (1), which precedes "Alugueis" (2, rental order 1) and "Status" (3).
        // Collections.sort is stable, so fully equal keys keep their map order.
        Collections.sort(aggregatedList, (left, right) -> {
            final int priorityCompare = Integer.compare(
                    resolveSectionPriority(left.title, left.body),
                    resolveSectionPriority(right.title, right.body)
            );
            if(priorityCompare != 0)
                return priorityCompare;

            final int housingCompare = Integer.compare(resolveHousingSortOrder(left.title, left.body), resolveHousingSortOrder(right.title, right.body));
            if(housingCompare != 0)
                return housingCompare;

            return Integer.compare(left.order, right.order);
        });

        for(SectionData section : aggregatedList)
        {
            // Left or right placement is decided after sorting, so each column keeps the sorted
            // order among its own cards.
            if(shouldRenderInLeftColumn(section.title, section.body))
                addSectionCard(leftSectionColumn, section.title, section.body, true);
            else
                addSectionCard(rightSectionColumn, section.title, section.body, true);
        }
    }

    /**
     * Redistributes every line of every source section into seven canonical builders or into
     * passthrough builders keyed by the exact source title. A line's own keywords choose its
     * bucket first, then its source title's bucket, then the passthrough card. Example: a section
     * "Dados" with "Banco: 500\nNivel: 3" sends "Banco: 500" to Economia, and "Nivel: 3" stays in
     * a "Dados" card. Canonical cards are emitted first in builder order, then passthrough cards
     * in first-seen order, numbered consecutively.
     */
    private List<SectionData> regroupSections(List<SectionData> sourceSections)
    {
        // An empty input list is returned as is; the caller then draws the fallback card.
        if(sourceSections.isEmpty())
            return sourceSections;

        final LinkedHashMap<CanonicalSection, SectionBuilder> canonicalSections = new LinkedHashMap<>();
        canonicalSections.put(CanonicalSection.ACCOUNT, new SectionBuilder("Conta e identidade"));
        canonicalSections.put(CanonicalSection.ECONOMY, new SectionBuilder("Economia"));
        canonicalSections.put(CanonicalSection.STATUS, new SectionBuilder("Status"));
        canonicalSections.put(CanonicalSection.ILLEGALS, new SectionBuilder("Ilegais"));
        canonicalSections.put(CanonicalSection.PROFESSION, new SectionBuilder("Profissao e organizacao"));
        canonicalSections.put(CanonicalSection.FIXED, new SectionBuilder("Patrimonio"));
        // RENTAL lines are collected under a rental title, apart from the "Insignias do jogador"
        // section, which keeps its own lines as a passthrough section.
        canonicalSections.put(CanonicalSection.RENTAL, new SectionBuilder("Alugueis"));

        // Passthrough builders keep first-insertion order, so such cards are numbered in the order
        // their titles first appeared.
        final LinkedHashMap<String, SectionBuilder> passthroughSections = new LinkedHashMap<>();

        for(SectionData sourceSection : sourceSections)
        {
            final CanonicalSection sectionFromTitle = resolveCanonicalSectionFromTitle(sourceSection.title, sourceSection.body);
            final List<SectionLine> lines = parseSectionLines(sourceSection.body);
            // A body with no parsable lines is handed on whole under the title's bucket; an empty
            // body is then dropped by addLineToSection.
            if(lines.isEmpty())
            {
                addLineToSection(canonicalSections, passthroughSections, sectionFromTitle, sourceSection.title, sourceSection.body);
                continue;
            }

            for(SectionLine line : lines)
            {
                // A keyword in the line itself overrides the section title. For example, a "Saldo:
                // 10" line under a "Conta" title moves to Economia.
                CanonicalSection targetSection = resolveCanonicalSectionFromLine(sourceSection.title, line);
                if(targetSection == CanonicalSection.NONE)
                    targetSection = sectionFromTitle;

                addLineToSection(canonicalSections, passthroughSections, targetSection, sourceSection.title, line.raw);
            }
        }

        final List<SectionData> regrouped = new ArrayList<>();
        // Output positions start at 0 for the first non-empty canonical card and continue through
        // the passthrough cards, so renderSections can use them as the last sort key.
        int orderIndex = 0;
        for(SectionBuilder builder : canonicalSections.values())
        {
            // Builders that received no lines are skipped, so only buckets with content become
            // cards.
            if(!builder.hasContent())
                continue;

            regrouped.add(new SectionData(builder.title, builder.buildBody(), orderIndex++));
        }

        for(SectionBuilder builder : passthroughSections.values())
        {
            if(!builder.hasContent())
                continue;

            regrouped.add(new SectionData(builder.title, builder.buildBody(), orderIndex++));
        }

        return regrouped;
    }

    /**
     * Appends one raw line to the builder for its target bucket. NONE lines go to a passthrough
     * builder named after their source title, or "Outros" when the title is null or empty; that
     * builder is created on first use. Empty lines are ignored.
     */
    private void addLineToSection(
            Map<CanonicalSection, SectionBuilder> canonicalSections,
            Map<String, SectionBuilder> passthroughSections,
            CanonicalSection targetSection,
            String sourceTitle,
            String lineRaw)
    {
        if(TextUtils.isEmpty(lineRaw))
            return;

        if(targetSection != CanonicalSection.NONE)
        {
            final SectionBuilder builder = canonicalSections.get(targetSection);
            if(builder != null)
            {
                builder.addLine(lineRaw);
                return;
            }
        }

        final String fallbackKey = TextUtils.isEmpty(sourceTitle) ? "Outros" : sourceTitle;
        SectionBuilder builder = passthroughSections.get(fallbackKey);
        if(builder == null)
        {
            builder = new SectionBuilder(fallbackKey);
            passthroughSections.put(fallbackKey, builder);
        }
        builder.addLine(lineRaw);
    }

    /**
     * Decides the default bucket for a whole section. The insignia title always yields NONE, so
     * its lines stay in their own card. Housing is checked first (title, then body), with MIXED
     * treated as FIXED. After that, title keywords are tried in the order identity, economy,
     * status, illegals, profession, and the first match wins. For example, "Conta e saldo" becomes
     * ACCOUNT even though "saldo" is an economy word.
     */
    private CanonicalSection resolveCanonicalSectionFromTitle(String title, String body)
    {
        if("Insignias do jogador".equalsIgnoreCase(title))
            return CanonicalSection.NONE;

        final HousingSectionType housingType = resolveHousingSectionType(title, body);
        if(housingType == HousingSectionType.FIXED_ONLY || housingType == HousingSectionType.MIXED)
            return CanonicalSection.FIXED;

        if(housingType == HousingSectionType.RENTAL_ONLY)
            return CanonicalSection.RENTAL;

        final String normalizedTitle = normalize(title);
        if(containsIdentityKeyword(normalizedTitle))
            return CanonicalSection.ACCOUNT;
        if(containsEconomyKeyword(normalizedTitle))
            return CanonicalSection.ECONOMY;
        if(containsStatusKeyword(normalizedTitle))
            return CanonicalSection.STATUS;
        if(containsIllegalKeyword(normalizedTitle))
            return CanonicalSection.ILLEGALS;
        if(containsProfessionKeyword(normalizedTitle))
            return CanonicalSection.PROFESSION;

        return CanonicalSection.NONE;
    }

    /**
     * Classifies one line from its label plus its raw text, so the label words are counted twice,
     * which does not change any match. The title check is rerun with only this line as the body,
     * so body-based housing detection sees this line alone. Identity keywords are tested last here
     * but first for titles, so a line such as "Saldo da conta: 10" lands in Economia.
     */
    private CanonicalSection resolveCanonicalSectionFromLine(String sourceTitle, SectionLine line)
    {
        final String normalizedLine = normalize(line.label + " " + line.raw);

        // Insignia lines all stay in their own section, whatever keywords they hold.
        if("Insignias do jogador".equalsIgnoreCase(sourceTitle))
            return CanonicalSection.NONE;

        // Passing the single line as the body lets a title that names housing pull every line into
        // the housing buckets even when the line itself has no housing word.
        final CanonicalSection titleSection = resolveCanonicalSectionFromTitle(sourceTitle, line.raw);

        if(containsRentalKeyword(normalizedLine) || titleSection == CanonicalSection.RENTAL)
            return CanonicalSection.RENTAL;

        if(containsFixedHousingKeyword(normalizedLine) || titleSection == CanonicalSection.FIXED)
            return CanonicalSection.FIXED;

        if(containsEconomyKeyword(normalizedLine))
            return CanonicalSection.ECONOMY;
        if(containsStatusKeyword(normalizedLine))
            return CanonicalSection.STATUS;
        if(containsIllegalKeyword(normalizedLine))
            return CanonicalSection.ILLEGALS;
        if(containsProfessionKeyword(normalizedLine))
            return CanonicalSection.PROFESSION;
        if(containsIdentityKeyword(normalizedLine))
            return CanonicalSection.ACCOUNT;

        return CanonicalSection.NONE;
    }

    /**
     * "vip" and "conta" must stand as whole words, so "contador" does not match; the rest match at
     * the start of a word, so "celulares" matches "celular". The input is expected to be already
     * normalized.
     */
    private boolean containsIdentityKeyword(String normalized)
    {
        return containsToken(normalized, "vip")
                || containsToken(normalized, "conta")
                || containsTokenPrefix(normalized, "ident")
                || containsTokenPrefix(normalized, "perfil")
                || containsTokenPrefix(normalized, "casad")
                || containsTokenPrefix(normalized, "horas")
                || containsTokenPrefix(normalized, "celular")
                || containsTokenPrefix(normalized, "telefone")
                || containsTokenPrefix(normalized, "fone")
                || containsTokenPrefix(normalized, "credito")
                || containsTokenPrefix(normalized, "socio")
                || containsTokenPrefix(normalized, "membro");
    }

    /**
     * Prefix matches, so "bancario" matches "banco"; inside a word, as in "sobrancelha", "banco"
     * does not match.
     */
    private boolean containsEconomyKeyword(String normalized)
    {
        return containsTokenPrefix(normalized, "dinheiro")
                || containsTokenPrefix(normalized, "banco")
                || containsTokenPrefix(normalized, "moeda")
                || containsTokenPrefix(normalized, "ouro")
                || containsTokenPrefix(normalized, "caixa")
                || containsTokenPrefix(normalized, "saldo");
    }

    /**
     * Prefix matches, so "procurado" matches "procur" and "kills" matches "kill"; "skill" does
     * not, because "kill" there follows a letter.
     */
    private boolean containsStatusKeyword(String normalized)
    {
        return containsTokenPrefix(normalized, "respeito")
                || containsTokenPrefix(normalized, "crime")
                || containsTokenPrefix(normalized, "procur")
                || containsTokenPrefix(normalized, "matou")
                || containsTokenPrefix(normalized, "preso")
                || containsTokenPrefix(normalized, "morto")
                || containsTokenPrefix(normalized, "kill");
    }

    /**
     * Word-start prefix matches on normalized text, so accents must already have been stripped for
     * "cocaina" to match.
     */
    private boolean containsIllegalKeyword(String normalized)
    {
        return containsTokenPrefix(normalized, "maconha")
                || containsTokenPrefix(normalized, "cocaina")
                || containsTokenPrefix(normalized, "crack")
                || containsTokenPrefix(normalized, "lsd")
                || containsTokenPrefix(normalized, "droga");
    }

    /**
     * "org" matches at the start of any word, so every word beginning with those letters counts as
     * a profession keyword, including those also covered by "organiz".
     */
    private boolean containsProfessionKeyword(String normalized)
    {
        return containsTokenPrefix(normalized, "emprego")
                || containsTokenPrefix(normalized, "org")
                || containsTokenPrefix(normalized, "cargo")
                || containsTokenPrefix(normalized, "organiz")
                || containsTokenPrefix(normalized, "profiss");
    }

    /**
     * Used only for the fallback message cards. They always go to the right column in the
     * non-compact style.
     */
    private void addSectionCard(String title, String body)
    {
        addSectionCard(rightSectionColumn, title, body, false);
    }

    /**
     * A missing column skips the card. Left-column cards get 2dp side and 5dp bottom margins,
     * right-column cards 3dp and 6dp.
     */
    private void addSectionCard(LinearLayout targetColumn, String title, String body, boolean compact)
    {
        if(targetColumn == null)
            return;

        final HousingSectionType housingSectionType = resolveHousingSectionType(title, body);
        final View sectionView = createSectionCardView(title, body, housingSectionType, compact);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dp(targetColumn == leftSectionColumn ? 2 : 3), 0, dp(targetColumn == leftSectionColumn ? 2 : 3), dp(targetColumn == leftSectionColumn ? 5 : 6));
        targetColumn.addView(sectionView, params);
    }

    /**
     * Only a MIXED section gets the split fixed/rental card. Fixed-only, rental-only and
     * non-housing sections use the generic card.
     */
    private View createSectionCardView(String title, String body, HousingSectionType housingSectionType, boolean compact)
    {
        return housingSectionType == HousingSectionType.MIXED
                ? createHousingCard(title, body, compact)
                : createGenericSectionCard(title, body, compact);
    }

    /**
     * Draws a card with a header and then one of four bodies. The insignia section gets chips, a
     * body without parsable lines gets one plain text block, long or housing sections in compact
     * mode get a two-column grid, and anything else gets a vertical list of data items.
     */
    private View createGenericSectionCard(String title, String body, boolean compact)
    {
        final int accentColor = resolveSectionAccentColor(title, body);
        final LinearLayout card = createBaseCard();

        addSectionHeader(card, title, accentColor);

        final List<SectionLine> sectionLines = parseSectionLines(body);
        
        // Lógica especial para insígnias - renderiza como chips coloridos
        if("Insignias do jogador".equalsIgnoreCase(title))
        {
            if(sectionLines.isEmpty())
            {
                addPlainTextItem(card, body, accentColor, compact);
                return card;
            }
            
            // Cria um container para os chips de insígnias (tags/pills)
            final LinearLayout insigniaContainer = new LinearLayout(activity);
            insigniaContainer.setOrientation(LinearLayout.VERTICAL);
            insigniaContainer.setPadding(0, dp(4), 0, 0);
            
            // row and count track the chip row being filled; a new row starts when none exists yet
            // or the current one already holds three chips.
            LinearLayout row = null;
            int count = 0;
            for(SectionLine line : sectionLines)
            {
                if(TextUtils.isEmpty(line.raw))
                    continue;

                // Lines with a colon are drawn as labelled items straight on the card. The chip
                // container is added only after the loop, so these items appear above all chips.
                if(line.hasStructuredValue())
                {
                    addDataItem(card, line, accentColor, compact);
                    continue;
                }

                // With five chip lines this gives one row of three chips and a second row of two.
                if(row == null || count >= 3)
                {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    insigniaContainer.addView(row);
                    count = 0;
                }

                // The chip resolves its icon, display name and color from the insignia maps, so
                // the shown text can differ from the raw line.
                final TextView chip = createInsigniaChip(line.raw);
                final LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                chipParams.rightMargin = dp(4);
                chipParams.bottomMargin = dp(4);
                row.addView(chip, chipParams);
                count++;
            }

            card.addView(insigniaContainer);
            return card;
        }

        // parseSectionLines returns an empty list only for a body with no non-blank lines, so the
        // plain item shows either that body or the placeholder text.
        if(sectionLines.isEmpty())
        {
            addPlainTextItem(card, body, accentColor, compact);
            return card;
        }

        // Renderings from renderSections are always compact, so there the grid is used for four or
        // more lines, or for two or more lines of a housing section.
        if(shouldUseCompactGrid(title, body, sectionLines, compact))
        {
            addCompactGridItems(card, sectionLines, accentColor);
            return card;
        }

        for(SectionLine line : sectionLines)
            addDataItem(card, line, accentColor, compact);

        return card;
    }

    /**
     * Splits a MIXED housing section into side-by-side fixed and rental buckets, with lines that
     * fit neither listed under a "Detalhes" label below. Rental words are tested first, so a line
     * such as "Casa alugada" goes to the rental bucket.
     */
    private View createHousingCard(String title, String body, boolean compact)
    {
        final int accentColor = resolveSectionAccentColor(title, body);
        final LinearLayout card = createBaseCard();

        addSectionHeader(card, title, accentColor);

        final List<SectionLine> sectionLines = parseSectionLines(body);
        if(sectionLines.isEmpty())
        {
            addPlainTextItem(card, body, accentColor, true);
            return card;
        }

        final List<SectionLine> fixedLines = new ArrayList<>();
        final List<SectionLine> rentalLines = new ArrayList<>();
        final List<SectionLine> generalLines = new ArrayList<>();

        for(SectionLine line : sectionLines)
        {
            final String normalizedLine = normalize(line.label + " " + line.raw);
            if(containsRentalKeyword(normalizedLine))
                rentalLines.add(line);
            else if(containsFixedHousingKeyword(normalizedLine))
                fixedLines.add(line);
            else
                generalLines.add(line);
        }

        // Top gravity keeps both buckets aligned at their top edge when one holds more lines than
        // the other.
        final LinearLayout housingRow = new LinearLayout(activity);
        housingRow.setOrientation(LinearLayout.HORIZONTAL);
        housingRow.setGravity(Gravity.TOP);
        final LinearLayout.LayoutParams housingRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        housingRowParams.topMargin = dp(4);

        // Each bucket gets weight 1 with zero width, so the two halves share the row width equally
        // whatever their content.
        housingRow.addView(createHousingBucket("Patrimonio", fixedLines, 0xFF7FDBFF, "Nenhum imovel fixo"), createWeightedParams());

        final View housingDivider = new View(activity);
        // The spacer has no background; its 6dp width only separates the two buckets, and its
        // 1-pixel height keeps it from adding to the row height.
        final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(6), 1);
        housingRow.addView(housingDivider, dividerParams);

        housingRow.addView(createHousingBucket("Alugueis", rentalLines, 0xFFFFC96B, "Nenhuma locacao"), createWeightedParams());

        card.addView(housingRow, housingRowParams);

        // The label and its items are added only when some line matched neither housing group.
        if(!generalLines.isEmpty())
        {
            final TextView generalLabel = new TextView(activity);
            generalLabel.setText("Detalhes");
            generalLabel.setTextColor(adjustAlpha(accentColor, 0.92f));
            generalLabel.setTypeface(Typeface.DEFAULT_BOLD);
            generalLabel.setTextSize(5.8f);

            final LinearLayout.LayoutParams generalLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            generalLabelParams.topMargin = dp(6);
            card.addView(generalLabel, generalLabelParams);

            for(SectionLine line : generalLines)
                addDataItem(card, line, accentColor, true);
        }

        return card;
    }

    /**
     * Common card container: vertical, with the drawable resource as background and 6dp padding on
     * every side.
     */
    private LinearLayout createBaseCard()
    {
        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.mobile_rg_section_card_vivid_bg);
        card.setPadding(dp(6), dp(6), dp(6), dp(6));
        return card;
    }

    /**
     * Adds a 24x3dp accent bar and a bold title in the accent color. A corner radius far larger
     * than the bar's 3dp height gives the bar fully rounded ends.
     */
    private void addSectionHeader(LinearLayout card, String title, int accentColor)
    {
        final View accentBar = new View(activity);
        final GradientDrawable accentBackground = new GradientDrawable();
        accentBackground.setShape(GradientDrawable.RECTANGLE);
        accentBackground.setCornerRadius(dp(999));
        accentBackground.setColor(accentColor);
        accentBar.setBackground(accentBackground);
        card.addView(accentBar, new LinearLayout.LayoutParams(dp(24), dp(3)));

        final TextView textView = new TextView(activity);
        textView.setText(title);
        textView.setTextColor(accentColor);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(6.0f);
        textView.setLetterSpacing(0.02f);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(3);
        card.addView(textView, params);
    }

    /**
     * Builds one half of the housing card: a colored title, then either the empty-state text or
     * one compact data item per line, on a tinted rounded background.
     */
    private LinearLayout createHousingBucket(String title, List<SectionLine> lines, int accentColor, String emptyText)
    {
        final LinearLayout bucket = new LinearLayout(activity);
        bucket.setOrientation(LinearLayout.VERTICAL);
        bucket.setPadding(dp(6), dp(6), dp(6), dp(6));
        bucket.setBackground(buildInsetBackground(accentColor, false));

        final TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(accentColor);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(5.7f);
        bucket.addView(titleView);

        // An empty group still shows its title with the given text, so both halves of the housing
        // row are always present.
        if(lines.isEmpty())
        {
            final TextView emptyView = new TextView(activity);
            emptyView.setText(emptyText);
            emptyView.setTextColor(0xFFC8D9F3);
            emptyView.setTextSize(5.1f);
            emptyView.setLineSpacing(0, 1.1f);

            final LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            emptyParams.topMargin = dp(5);
            bucket.addView(emptyView, emptyParams);
            return bucket;
        }

        // Para a área de insígnias, usa o estilo de chips/tags
        if("Insignias do jogador".equalsIgnoreCase(title))
        {
            for(SectionLine line : lines)
            {
                if(TextUtils.isEmpty(line.raw))
                    continue;

                final TextView chip = createInsigniaChip(line.raw.trim());
                final LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                chipParams.topMargin = dp(3);
                bucket.addView(chip, chipParams);
            }
            return bucket;
        }

        for(SectionLine line : lines)
            addDataItem(bucket, line, accentColor, true);

        return bucket;
    }

    /**
     * Zero width with weight 1 makes siblings split the remaining width in proportion to their
     * weights.
     */
    private LinearLayout.LayoutParams createWeightedParams()
    {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    }

    /**
     * Wraps createDataItemView and adds the result at full width; compact items sit 2dp below the
     * previous view, others 3dp.
     */
    private void addDataItem(LinearLayout parent, SectionLine line, int accentColor, boolean compact)
    {
        if(TextUtils.isEmpty(line.raw))
            return;

        final View itemView = createDataItemView(line, accentColor, compact);
        if(itemView == null)
            return;

        final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemParams.topMargin = dp(compact ? 2 : 3);
        parent.addView(itemView, itemParams);
    }

    private void addCompactGridItems(LinearLayout parent, List<SectionLine> lines, int accentColor)
    {
        for(int i = 0; i < lines.size(); i += 2)
        {
            if(TextUtils.isEmpty(lines.get(i).raw))
                continue;

            final LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);

            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rowParams.topMargin = dp(2);

            final View leftItem = createDataItemView(lines.get(i), accentColor, true);
            if(leftItem == null)
                continue;

            // The pair is split into equal weighted halves only when a non-empty second line
            // exists; otherwise the single item spans the row.
            if(i + 1 < lines.size() && !TextUtils.isEmpty(lines.get(i + 1).raw))
            {
                row.addView(leftItem, createGridItemLayoutParams(0));
                final View rightItem = createDataItemView(lines.get(i + 1), accentColor, true);
                if(rightItem != null)
                    row.addView(rightItem, createGridItemLayoutParams(dp(4)));
            }
            else
            {
                row.addView(leftItem, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
            }

            parent.addView(row, rowParams);
        }
    }

    /**
     * Weighted half-width cell; the right cell gets a 4dp left margin as the gap between columns.
     */
    private LinearLayout.LayoutParams createGridItemLayoutParams(int leftMargin)
    {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        params.leftMargin = leftMargin;
        return params;
    }

    /**
     * Returns null for an empty raw line. A labelled line becomes a small bold label above its
     * value, with "-" for an empty value: "Celular:" shows "Celular" over "-". Any other line
     * becomes a single text view with the raw text.
     */
    private View createDataItemView(SectionLine line, int accentColor, boolean compact)
    {
        if(TextUtils.isEmpty(line.raw))
            return null;

        final LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(compact ? 5 : 6), dp(compact ? 4 : 5), dp(compact ? 5 : 6), dp(compact ? 4 : 5));
        item.setBackground(buildInsetBackground(accentColor, true));

        if(line.hasStructuredValue())
        {
            final TextView labelView = new TextView(activity);
            labelView.setText(line.label);
            labelView.setTextColor(adjustAlpha(accentColor, 0.95f));
            labelView.setTypeface(Typeface.DEFAULT_BOLD);
            labelView.setTextSize(compact ? 4.8f : 5.2f);
            item.addView(labelView);

            final TextView valueView = new TextView(activity);
            valueView.setText(TextUtils.isEmpty(line.value) ? "-" : line.value);
            valueView.setTextColor(0xFFF5F8FF);
            valueView.setTextSize(compact ? 5.2f : 5.6f);
            valueView.setLineSpacing(0, 1.08f);

            final LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            valueParams.topMargin = dp(1);
            item.addView(valueView, valueParams);
            return item;
        }

        final TextView textView = new TextView(activity);
        textView.setText(line.raw);
        textView.setTextColor(0xFFEAF2FF);
        textView.setTextSize(compact ? 5.2f : 5.6f);
        textView.setLineSpacing(0, 1.1f);
        item.addView(textView);
        return item;
    }

    /**
     * Cria um chip/tag visual para uma insígnia com cor personalizada
     */
    private TextView createInsigniaChip(String rawText)
    {
        // The bullet is removed before lookup and for the fallback name. For example, "• Fui beta"
        // becomes "Fui beta", matches the static "beta" key, and the chip reads "🧪 Beta Tester".
        final String insigniaName = rawText.replace("•", "").trim();
        final InsigniaInfo info = getInsigniaInfo(insigniaName);
        
        final TextView chip = new TextView(activity);
        chip.setText(info.icon + " " + info.displayName);
        chip.setTextColor(Color.WHITE);
        chip.setTextSize(5.4f);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setAllCaps(false);
        chip.setPadding(dp(7), dp(4), dp(7), dp(4));
        
        // Background com a cor da insígnia
        final GradientDrawable background = buildInsetBackground(info.backgroundColor, true);
        chip.setBackground(background);
        
        return chip;
    }
    
    /**
     * Carrega as insígnias dinamicamente do servidor
     * Formato esperado: "nome|icon|displayName|colorHex;nome2|icon2|displayName2|colorHex2;..."
     * Exemplo: "beta|🧪|Beta Tester|8A2CFF;moderador|🛡️|Moderador|7F00FF;..."
     */
    public static void loadDynamicInsignias(String insigniasData)
    {
        // The map is cleared before parsing, so each call replaces the whole server list; empty
        // input leaves only the static map in effect. Because the map is static, a load here
        // changes lookups for every instance.
        DYNAMIC_INSIGNIAS_MAP.clear();
        
        if(TextUtils.isEmpty(insigniasData))
            return;
        
        // Formato: nome|icon|displayName|colorHex;nome2|icon2|displayName2|colorHex2;...
        final String[] entries = insigniasData.split(";");
        for(String entry : entries)
        {
            if(TextUtils.isEmpty(entry))
                continue;
            
            // Without a negative limit trailing empty fields are dropped, so "beta|x|Beta|" has
            // three parts and is skipped; parts after the fourth are ignored.
            final String[] parts = entry.split("\\|");
            if(parts.length >= 4)
            {
                final String key = parts[0].trim();           // beta
                final String icon = parts[1].trim();          // 🧪 ou ♛
                final String displayName = parts[2].trim();   // Beta Tester
                final String colorHex = parts[3].trim();      // 8A2CFF

                try
                {
                    // The parsed hex is forced opaque by OR-ing in a full alpha byte, so "8A2CFF"
                    // becomes 0xFF8A2CFF. Eight hex digits whose value exceeds the int range, or
                    // any non-hex text, throw NumberFormatException and drop only that entry.
                    final int color = 0xFF000000 | Integer.parseInt(colorHex, 16);
                    final InsigniaInfo info = new InsigniaInfo(icon, displayName, color);
                    // Usa a key (beta) como chave principal
                    DYNAMIC_INSIGNIAS_MAP.put(key.toLowerCase(Locale.ROOT), info);
                    // Também salva pelo displayName para compatibilidade
                    DYNAMIC_INSIGNIAS_MAP.put(displayName.toLowerCase(Locale.ROOT), info);
                }
                catch(NumberFormatException ignored)
                {
                    // Cor inválida, ignora esta insígnia
                }
            }
        }
    }
    
    /**
     * Retorna o ícone e cor de uma insígnia pelo nome
     */
    private InsigniaInfo getInsigniaInfo(String insigniaName)
    {
        // Names are only lowercased here, not accent-stripped, so server keys with accents must
        // match the raw text. Matching is by substring: "moderador chefe" resolves to the
        // Moderador entry. With no match in either map, a default icon and color are used with the
        // name as shown, so "• Pioneiro" becomes "🔰 Pioneiro".
        final String normalizedName = insigniaName.replace("•", "").trim().toLowerCase(Locale.ROOT);

        // Primeiro verifica no mapa dinâmico (vindo do servidor)
        for(Map.Entry<String, InsigniaInfo> entry : DYNAMIC_INSIGNIAS_MAP.entrySet())
        {
            // Keys are matched as substrings of the name. When several keys are contained in it,
            // the entry returned follows HashMap iteration order, not key length. The static map
            // below keeps its order, so "dono do servidor" matches before "dono".
            if(normalizedName.contains(entry.getKey()))
                return entry.getValue();
        }

        // Depois verifica no mapa estático (fallback)
        for(Map.Entry<String, InsigniaInfo> entry : INSIGNIAS_MAP.entrySet())
        {
            // The static map is reached only when no dynamic key is contained in the name, so a
            // server entry overrides a static one for the same name.
            if(normalizedName.contains(entry.getKey()))
                return entry.getValue();
        }

        // Fallback para insígnias desconhecidas
        return new InsigniaInfo("🔰", insigniaName.replace("•", "").trim(), 0xFF7CFFC4);
    }
    
    /**
     * Retorna apenas o ícone de uma insígnia
     */
    private String getInsigniaIcon(String insigniaName)
    {
        return getInsigniaInfo(insigniaName).icon;
    }

    /**
     * Classe para armazenar informações de uma insígnia
     */
    private static class InsigniaInfo
    {
        final String icon;
        final String displayName;
        final int backgroundColor;
        
        InsigniaInfo(String icon, String displayName, int backgroundColor)
        {
            this.icon = icon;
            this.displayName = displayName;
            this.backgroundColor = backgroundColor;
        }
    }

    /**
     * Shows the whole body as one unlabelled item, using a placeholder sentence when the body is
     * null or empty.
     */
    private void addPlainTextItem(LinearLayout parent, String body, int accentColor, boolean compact)
    {
        addDataItem(parent, new SectionLine("", "", TextUtils.isEmpty(body) ? "Sem detalhes disponiveis." : body), accentColor, compact);
    }

    /**
     * Splits a body on newlines, trims each piece and drops blank ones. The first colon decides
     * the split: "Hora: 10:30" yields label "Hora" and value "10:30", while a line with no colon,
     * or one starting with a colon, keeps only its raw text.
     */
    private List<SectionLine> parseSectionLines(String body)
    {
        final List<SectionLine> lines = new ArrayList<>();
        if(TextUtils.isEmpty(body))
            return lines;

        final String[] pieces = body.split("\n");
        for(String piece : pieces)
        {
            if(TextUtils.isEmpty(piece))
                continue;

            final String trimmed = piece.trim();
            if(trimmed.isEmpty())
                continue;

            final int separator = trimmed.indexOf(':');
            if(separator > 0)
                lines.add(new SectionLine(trimmed.substring(0, separator).trim(), trimmed.substring(separator + 1).trim(), trimmed));
            else
                lines.add(new SectionLine("", "", trimmed));
        }

        return lines;
    }

    /**
     * Chooses the card accent from the normalized title, trying economy, status, illegals,
     * account, housing (which also looks at the body) and profession in that order; the first
     * match wins and a null, empty or unmatched title gets the default.
     */
    private int resolveSectionAccentColor(String title, String body)
    {
        final String normalized = normalize(title);
        if(TextUtils.isEmpty(normalized))
            return 0xFF8EDEFF;

        if(normalized.contains("econom"))
            return 0xFF7CFFC4;
        if(normalized.contains("status"))
            return 0xFFFFD46B;
        if(normalized.contains("ileg") || normalized.contains("droga"))
            return 0xFFFF8A86;
        if(normalized.contains("conta") || normalized.contains("ident"))
            return 0xFF92E5FF;
        if(resolveHousingSectionType(title, body) != HousingSectionType.NONE)
            return 0xFFB89BFF;
        if(normalized.contains("profiss"))
            return 0xFFFF9A86;

        return 0xFF8EDEFF;
    }

    /**
     * Gives the primary sort rank from 0 to 6. These checks use plain substrings, so "Contatos"
     * contains "conta" and ranks 0. Housing is checked from the title and then the body, so an
     * untitled card full of "Casa" lines ranks 2.
     */
    private int resolveSectionPriority(String title, String body)
    {
        final String normalized = normalize(title);
        if(normalized.contains("conta") || normalized.contains("ident") || normalized.contains("perfil"))
            return 0;
        if(normalized.contains("econom"))
            return 1;
        if(resolveHousingSectionType(title, body) != HousingSectionType.NONE)
            return 2;
        if(normalized.contains("status"))
            return 3;
        if(normalized.contains("ileg") || normalized.contains("droga"))
            return 4;
        if(normalized.contains("profiss") || normalized.contains("emprego") || normalized.contains("organiz"))
            return 5;
        return 6;
    }

    /**
     * The insignia card and any section with a housing type go to the left column; everything else
     * goes to the right.
     */
    private boolean shouldRenderInLeftColumn(String title, String body)
    {
        if("Insignias do jogador".equalsIgnoreCase(title))
            return true;
        return resolveHousingSectionType(title, body) != HousingSectionType.NONE;
    }

    /**
     * A non-compact card never uses the grid. Compact cards use it from four lines up, or from two
     * lines up for housing sections.
     */
    private boolean shouldUseCompactGrid(String title, String body, List<SectionLine> sectionLines, boolean compact)
    {
        if(!compact)
            return false;

        if(sectionLines.size() >= 4)
            return true;

        return resolveHousingSectionType(title, body) != HousingSectionType.NONE && sectionLines.size() >= 2;
    }

    /**
     * The title takes precedence: a section titled "Alugueis" is RENTAL_ONLY even if its body
     * lists fixed houses. The body is only examined when the title is neutral.
     */
    private HousingSectionType resolveHousingSectionType(String title, String body)
    {
        final HousingSectionType typeFromTitle = resolveHousingTypeFromTitle(title);
        if(typeFromTitle != HousingSectionType.NONE)
            return typeFromTitle;

        return resolveHousingTypeFromBody(body);
    }

    /**
     * Removes every card from both columns so a new payload starts from empty columns.
     */
    private void clearSectionColumns()
    {
        if(leftSectionColumn != null)
            leftSectionColumn.removeAllViews();

        if(rightSectionColumn != null)
            rightSectionColumn.removeAllViews();
    }

    /**
     * Secondary sort key among cards of equal priority: fixed-only 0, rental-only 1, mixed 2,
     * non-housing 3.
     */
    private int resolveHousingSortOrder(String title, String body)
    {
        final HousingSectionType housingType = resolveHousingSectionType(title, body);
        if(housingType == HousingSectionType.FIXED_ONLY)
            return 0;
        if(housingType == HousingSectionType.RENTAL_ONLY)
            return 1;
        if(housingType == HousingSectionType.MIXED)
            return 2;
        return 3;
    }

    /**
     * The insignia title is never treated as housing. Rental words are tested before fixed ones,
     * so "Casa alugada" yields RENTAL_ONLY.
     */
    private HousingSectionType resolveHousingTypeFromTitle(String title)
    {
        if("Insignias do jogador".equalsIgnoreCase(title))
            return HousingSectionType.NONE;

        final String normalized = normalize(title);
        if(TextUtils.isEmpty(normalized))
            return HousingSectionType.NONE;

        if(containsRentalKeyword(normalized))
            return HousingSectionType.RENTAL_ONLY;

        if(containsFixedHousingKeyword(normalized))
            return HousingSectionType.FIXED_ONLY;

        return HousingSectionType.NONE;
    }

    /**
     * Scans the body line by line. A line counts as rental if it has a rental word, otherwise as
     * fixed if it has a fixed word. "Casa: Centro\nAluguel: Praia" sets both flags and gives
     * MIXED, while the single line "Casa alugada" gives RENTAL_ONLY.
     */
    private HousingSectionType resolveHousingTypeFromBody(String body)
    {
        boolean hasFixed = false;
        boolean hasRental = false;
        boolean hasAnyHousingHint = false;

        for(SectionLine line : parseSectionLines(body))
        {
            final String normalized = normalize(line.label + " " + line.raw);

            final boolean lineHasRental = containsRentalKeyword(normalized);
            final boolean lineHasFixed = containsFixedHousingKeyword(normalized);

            if(lineHasRental)
                hasRental = true;
            else if(lineHasFixed)
                hasFixed = true;

            if(lineHasFixed || lineHasRental || containsHousingKeyword(normalized))
                hasAnyHousingHint = true;
        }

        if(hasFixed && hasRental)
            return HousingSectionType.MIXED;
        if(hasFixed)
            return HousingSectionType.FIXED_ONLY;
        if(hasRental)
            return HousingSectionType.RENTAL_ONLY;
        if(hasAnyHousingHint)
            return HousingSectionType.MIXED;

        return HousingSectionType.NONE;
    }

    /**
     * Union of the fixed and rental word sets with three more word-start prefixes, all of which
     * also appear in the fixed set.
     */
    private boolean containsHousingKeyword(String normalized)
    {
        return containsFixedHousingKeyword(normalized)
                || containsRentalKeyword(normalized)
                || containsTokenPrefix(normalized, "moradia")
                || containsTokenPrefix(normalized, "residencia")
                || containsTokenPrefix(normalized, "propriedade");
    }

    /**
     * Short words must be whole tokens, so "casado" does not match "casa" (it is an identity word
     * through "casad"). Longer stems match at word start, so "apartamento" matches "apart" and
     * "imoveis" matches "imove".
     */
    private boolean containsFixedHousingKeyword(String normalized)
    {
        return containsToken(normalized, "fixo")
                || containsToken(normalized, "fixa")
                || containsTokenPrefix(normalized, "imove")
                || containsToken(normalized, "casa")
                || containsTokenPrefix(normalized, "apart")
                || containsToken(normalized, "apto")
                || containsTokenPrefix(normalized, "residencia")
                || containsTokenPrefix(normalized, "moradia")
                || containsTokenPrefix(normalized, "propriedade");
    }

    /**
     * Word-start prefixes on normalized text, so "aluguel", "alugado" and "locacao" all count as
     * rental words.
     */
    private boolean containsRentalKeyword(String normalized)
    {
        return containsTokenPrefix(normalized, "locacao")
                || containsTokenPrefix(normalized, "alug");
    }

    /**
     * Searches repeatedly for the token and accepts an occurrence only if no letter or digit
     * touches either side. For "casa" in "casado casa": the hit at 0 fails because "d" follows,
     * the search resumes at 4, and the hit at 7 sits between a space and the end of the text, so
     * it returns true.
     */
    private boolean containsToken(String normalized, String token)
    {
        int start = 0;
        while(start >= 0)
        {
            final int index = normalized.indexOf(token, start);
            if(index < 0)
                return false;

            final boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(normalized.charAt(index - 1));
            final int endIndex = index + token.length();
            final boolean rightBoundary = endIndex == normalized.length() || !Character.isLetterOrDigit(normalized.charAt(endIndex));

            if(leftBoundary && rightBoundary)
                return true;

            start = index + token.length();
        }

        return false;
    }

    /**
     * Like containsToken but checks only the left side, so the match may continue into a longer
     * word: "procur" matches "procurado", yet "kill" inside "skill" is rejected.
     */
    private boolean containsTokenPrefix(String normalized, String prefix)
    {
        int start = 0;
        while(start >= 0)
        {
            final int index = normalized.indexOf(prefix, start);
            if(index < 0)
                return false;

            final boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(normalized.charAt(index - 1));
            if(leftBoundary)
                return true;

            start = index + prefix.length();
        }

        return false;
    }

    /**
     * Tints two fixed dark base colors toward the accent for a diagonal gradient. Strong items
     * blend 18% and 28% with a 52% alpha outline and 9dp corners, others 14% and 22% with a 40%
     * alpha outline and 12dp corners.
     */
    private GradientDrawable buildInsetBackground(int accentColor, boolean strongAccent)
    {
        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(strongAccent ? 9 : 12));
        background.setOrientation(GradientDrawable.Orientation.TL_BR);
        background.setColors(new int[] {
                blendColors(0xFF10203E, accentColor, strongAccent ? 0.18f : 0.14f),
                blendColors(0xFF152A50, accentColor, strongAccent ? 0.28f : 0.22f)
        });
        background.setStroke(dp(1), adjustAlpha(accentColor, strongAccent ? 0.52f : 0.4f));
        return background;
    }

    /**
     * Linear interpolation per ARGB channel: factor 0 returns start and 1 returns end. For a red
     * channel going from 16 to 255 at factor 0.18, 16 * 0.82 + 255 * 0.18 = 59.02, which rounds to
     * 59.
     */
    private int blendColors(int start, int end, float factor)
    {
        final float inverse = 1f - factor;
        final int alpha = Math.round(Color.alpha(start) * inverse + Color.alpha(end) * factor);
        final int red = Math.round(Color.red(start) * inverse + Color.red(end) * factor);
        final int green = Math.round(Color.green(start) * inverse + Color.green(end) * factor);
        final int blue = Math.round(Color.blue(start) * inverse + Color.blue(end) * factor);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Scales the existing alpha rather than replacing it: an opaque color at 0.4 gets alpha
     * round(255 * 0.4) = 102, and RGB is kept.
     */
    private int adjustAlpha(int color, float alpha)
    {
        return Color.argb(
                Math.round(Color.alpha(color) * alpha),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }

    /**
     * Percent-decodes a payload field, so "Membro%20VIP" becomes "Membro VIP"; null or empty input
     * becomes "".
     */
    private String decodeField(String value)
    {
        return (value != null && !value.isEmpty()) ? Uri.decode(value) : "";
    }

    private int parseInt(String value)
    {
        try
        {
            return Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Finds a phone value in one section body. A line qualifies if, lowercased, it starts with
     * "celular", "telefone" or "fone", or if it contains "celular:" in a section whose title
     * mentions account, identity, status or profile. The first qualifying line decides the result:
     * "Celular: 12345" returns "12345", while a missing value or a placeholder such as "nenhum"
     * returns null without checking later lines.
     */
    private String extractPhoneNumber(String sectionTitle, String body)
    {
        if(TextUtils.isEmpty(body))
            return null;

        final String normalizedTitle = sectionTitle == null ? "" : sectionTitle.toLowerCase(Locale.ROOT);
        final boolean sectionLooksLikeAccountInfo = normalizedTitle.contains("conta")
                || normalizedTitle.contains("ident")
                || normalizedTitle.contains("status")
                || normalizedTitle.contains("perfil");

        final String[] lines = body.split("\n");
        for(String line : lines)
        {
            if(TextUtils.isEmpty(line))
                continue;

            final String trimmed = line.trim();
            final String normalized = trimmed.toLowerCase(Locale.ROOT);

            final boolean isPhoneLine = normalized.startsWith("celular")
                    || normalized.startsWith("telefone")
                    || normalized.startsWith("fone")
                    || (sectionLooksLikeAccountInfo && normalized.contains("celular:"));

            if(!isPhoneLine)
                continue;

            final int sep = trimmed.indexOf(':');
            final String value = sep >= 0
                    ? trimmed.substring(sep + 1).trim()
                    : "";

            if(TextUtils.isEmpty(value))
                return null;

            final String normalizedValue = value.toLowerCase(Locale.ROOT);
            if("nenhum".equals(normalizedValue) || "n/a".equals(normalizedValue) || "nao informado".equals(normalizedValue) || "-".equals(normalizedValue))
                return null;

            return value;
        }

        return null;
    }

    private String convertRawInsigniasToIcons(String body)
    {
        return body
            .replace("• Influenciador oficial", "▶ Influenciador oficial")
            .replace("• Fui beta", "β Fui beta")
            .replace("• Dono do servidor", "♛ Dono do servidor")
            .replace("• Programador oficial", "</> Programador oficial")
            .replace("• Equipe Gold", "G Equipe Gold");
    }

    /**
     * Lowercases with the root locale, decomposes to NFD and removes the combining marks, so
     * "Profissão" becomes "profissao". This is why every keyword list is written without accents.
     * Null becomes "".
     */
    private String normalize(String value)
    {
        if(value == null)
            return "";

        return java.text.Normalizer.normalize(value.toLowerCase(Locale.ROOT), java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
    }

    /**
     * Copies the stored number as plain text and confirms with an in-game notice. With no number
     * or no clipboard service, only a notice is shown.
     */
    private void copyRgPhoneNumber()
    {
        if(TextUtils.isEmpty(rgPhoneNumber))
        {
            activity.showInGameNotification("RG sem numero de celular para copiar.");
            return;
        }

        final ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboardManager == null)
        {
            activity.showInGameNotification("Falha ao acessar a area de transferencia.");
            return;
        }

        final ClipData clipData = ClipData.newPlainText("rg_phone_number", rgPhoneNumber);
        clipboardManager.setPrimaryClip(clipData);
        activity.showInGameNotification("Numero copiado: " + rgPhoneNumber);
    }

    /**
     * Converts dp to pixels by rounding value times density; at density 2.75, dp(6) is 16.5 and
     * rounds to 17.
     */
    private int dp(int value)
    {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * When already visible, only visibility and z-order are re-asserted through showWithoutReset.
     * Otherwise the overlay goes through Util.ShowLayout, is raised above sibling views, takes
     * focus and is marked visible.
     */
    public void show()
    {
        if(visible)
        {
            showWithoutReset();
            return;
        }

        Util.ShowLayout(rootLayout, true);
        rootLayout.bringToFront();
        rootLayout.requestFocus();
        visible = true;
    }

    /**
     * Does nothing unless show() has marked the overlay visible; otherwise it hides through
     * Util.HideLayout and clears the flag.
     */
    public void hide()
    {
        if(!visible)
            return;

        Util.HideLayout(rootLayout, true);
        visible = false;
    }

    /**
     * Forces full opacity and visibility and raises the overlay directly, leaving the visible flag
     * unchanged.
     */
    public void showWithoutReset()
    {
        rootLayout.setAlpha(1f);
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    /**
     * Makes the overlay transparent and gone directly, without clearing the visible flag, so a
     * later show() treats it as still visible and takes the showWithoutReset path.
     */
    public void hideWithoutReset()
    {
        rootLayout.setAlpha(0f);
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the overlay and clears the flag, so the next show() runs the full Util.ShowLayout path
     * again.
     */
    public void release()
    {
        hideWithoutReset();
        visible = false;
    }
}
