/*
 * Builds the whole Android interface of a chat client in code, first a login form and then a
 * signed-in layout with three pages: channels, the selected room or channel, and participants.
 * Outside code drives the screen through login, loginBusy, animateLogin, signedIn, chatEvent,
 * voiceState, updateOverlay and note, and user gestures go back out through the Actions callbacks.
 * Selected channel, selected voice room, joined room, cached lines, drafts, pending posts,
 * accounts and online members are shared state that content() and drawRoster() render from. Both
 * login and signedIn rebuild the body through clear(), and chatEvent ignores input until signedIn
 * has run.
 */
package ru.valrotra.mobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns one view tree on the host activity and keeps it in step with the state the callers push in;
 * all methods touch views, so they are meant to run on the UI thread.
 */
final class VoiceScreen {
    /**
     * Callbacks fired by the screen; the screen never talks to the network itself, it only reports
     * what the user asked for.
     */
    interface Actions {
        void submit();

        void toggleRegistration();

        /**
         * Returns whether the message was accepted; the nonce is kept so a later "posted" or
         * "post_failed" event can be matched back to the text.
         */
        boolean send(int room, String body, String nonce);

        void openChannel(int room);

        /**
         * Receives a ROOMS index to enter, or -1 from the leave button to leave the joined room.
         */
        void join(int room);

        void microphone();

        void speaker();

        void logout();
    }

    private final Activity host;
    private final Actions actions;
    /**
     * Swipe container at the root; its active flag is cleared while signed out, during the login
     * animation and under a blocking overlay.
     */
    private final SwipePages root;
    private final ScrollView scroll;
    private final LinearLayout body;
    /**
     * Page containers, tab buttons and voice-room buttons are filled by signedIn; the first two
     * arrays match its three labels and roomButtons matches ROOMS.
     */
    private final LinearLayout[] pages = new LinearLayout[3];
    private final Button[] tabs = new Button[3];
    private final TextView[] roomButtons = new TextView[ROOMS.length];
    /**
     * Keeps channels in the order the server listed them, so the first key is the default channel
     * picked when the selection disappears.
     */
    private final LinkedHashMap<Integer, String> available = new LinkedHashMap<>();
    /**
     * Messages of the selected channel keyed by id, so iteration is oldest id first; storeLine
     * keeps at most 100 of them.
     */
    private final TreeMap<Long, JSONObject> lines = new TreeMap<>();
    /**
     * Unsent composer text per channel id, saved when switching channels and pruned to channels
     * that still exist.
     */
    private final Map<Integer, String> drafts = new HashMap<>();
    /**
     * Maps a send nonce to its text until the server confirms or rejects it, so a rejected text
     * can be restored.
     */
    private final Map<String, String> pendingPosts = new HashMap<>();
    /**
     * Known accounts by id from presence events; the roster lists the offline ones in ascending id
     * order.
     */
    private final TreeMap<Long, String> accounts = new TreeMap<>();
    private List<IrisConnection.Member> online = Collections.emptyList();
    private EditText name, password, composer;
    private CheckBox rememberLogin;
    private Button submit, switchMode, mic, speaker, leave;
    private TextView note, contentTitle, voiceStatus;
    private LinearLayout channels, voicePeople, messages, chatBox, soundBox, roster;
    /**
     * selectedChannel and selectedVoice use -1 for none; a non-negative selectedVoice makes
     * content() show the voice card instead of the chat; active is the room actually joined, -1
     * when none.
     */
    private int page = 0, selectedChannel = -1, selectedVoice = -1, active = -1;
    private boolean signedIn;
    /**
     * True while a join is in progress; room and leave clicks are ignored meanwhile so join is not
     * fired twice.
     */
    private boolean waiting;
    private long ownId;
    /**
     * updateLayer carries its blocking flag as a Boolean tag; loginAnimation is compared by
     * identity so stale delayed callbacks can tell they are outdated.
     */
    private View updateLayer, loginAnimation;

    VoiceScreen(Activity host, Actions actions) {
        this.host = host;
        this.actions = actions;
        // A swipe reports a page delta; showPage rejects targets outside 0..2, so swiping past the
        // first or last page does nothing.
        root = new SwipePages(host, delta -> showPage(page + delta, true));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(38, 30, 55), BASE, BASE}));
        // On API 30 and later the window draws edge to edge, so the root is padded by system bars,
        // cutout and keyboard insets to keep the form above the keyboard.
        if (Build.VERSION.SDK_INT >= 30) {
            host.getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, -1);
        // Leaves room for the 26dp version label pinned to the bottom of the root.
        scrollParams.bottomMargin = dp(28);
        root.addView(scroll, scrollParams);
        body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setFocusableInTouchMode(true);
        body.setPadding(dp(20), dp(24), dp(20), dp(28));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
        // Caps the body at 560dp and centres it; with density 2 a 1600px wide screen gives a
        // 1120px body. The inequality check avoids re-setting equal params, which would request
        // another layout on every pass.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.min(right - left, dp(560));
            if (width > 0 && body.getLayoutParams().width != width) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) body.getLayoutParams();
                params.width = width;
                body.setLayoutParams(params);
            }
        });
        TextView version = new TextView(host);
        version.setText("Айрис · v" + BuildConfig.VERSION_NAME);
        version.setTextSize(11);
        version.setTextColor(HINT);
        version.setGravity(Gravity.CENTER);
        root.addView(version, new FrameLayout.LayoutParams(-1, dp(26), Gravity.BOTTOM));
        host.setContentView(root);
    }

    /**
     * A room's index here is the number passed to join and reported as member.room.
     */
    static final String[] ROOMS = {"Гостиная", "За игрой"};
    static final int BASE = Color.rgb(19, 20, 27);
    private static final int SURFACE = Color.rgb(31, 31, 44), TILE = Color.rgb(43, 42, 58), EDGE = Color.rgb(67, 63, 87);
    private static final int TEXT = Color.rgb(242, 239, 250), HINT = Color.rgb(192, 186, 209), ACCENT = Color.rgb(195, 174, 255), INK = Color.rgb(38, 24, 57), WARN = Color.rgb(255, 190, 168);

    /**
     * Returns "" once the form is gone, because clear() nulls the field when the signed-in layout
     * is built.
     */
    String name() {
        return name == null ? "" : name.getText().toString().trim();
    }

    /**
     * Unlike the name, the password is not trimmed, so spaces count.
     */
    String password() {
        return password == null ? "" : password.getText().toString();
    }

    void forgetPassword() {
        if (password != null) password.setText("");
    }

    boolean remember() {
        return rememberLogin != null && rememberLogin.isChecked();
    }

    void remember(boolean remembered) {
        if (rememberLogin != null) rememberLogin.setChecked(remembered);
    }

    /**
     * Rebuilds the body as the login or registration form and disables swiping; presetName must be
     * non-null, and an empty one picks the first-visit greeting.
     */
    void login(boolean registration, String presetName) {
        signedIn = false;
        root.active = false;
        clear();
        brand(null);
        body.addView(new LoginArt(host), new LinearLayout.LayoutParams(-1, dp(164)));
        title(body, registration ? "Создать аккаунт" : "Войти в мир Айрис");
        text(body, presetName.isEmpty() ? "Приглашаю в новый мир!" : "Рады снова тебя видеть!", 15, HINT);
        gap(body, 12);
        LinearLayout card = card(body);
        name = field(card, "Ник", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        name.setText(presetName);
        placeholder(name, "Как тебя называть?");
        name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        gap(card, 12);
        password = field(card, "Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keeps the typed password out of the saved instance state of the view.
        password.setSaveEnabled(false);
        placeholder(password, "От 8 символов");
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done key submits exactly like the button.
        password.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                actions.submit();
                return true;
            }
            return false;
        });
        rememberLogin = new CheckBox(host);
        rememberLogin.setText("Запомнить вход");
        rememberLogin.setTextColor(TEXT);
        rememberLogin.setButtonTintList(ColorStateList.valueOf(ACCENT));
        card.addView(rememberLogin);
        // The caption chosen here must match the registration flag later passed to loginBusy,
        // which rewrites it.
        submit = button(card, registration ? "Создать аккаунт" : "Войти", true, actions::submit);
        switchMode = link(card, registration ? "Уже есть аккаунт? Войти" : "Создать аккаунт", actions::toggleRegistration);
        // Created after the card so messages appear beneath the form.
        note = notice(body);
    }

    /**
     * Does nothing after sign-in; it relies on login having created every control together, so a
     * non-null name means the rest exist too.
     */
    void loginBusy(boolean busy, boolean registration) {
        if (name == null) return;
        name.setEnabled(!busy);
        password.setEnabled(!busy);
        submit.setEnabled(!busy);
        switchMode.setEnabled(!busy);
        rememberLogin.setEnabled(!busy);
        submit.setText(busy ? "Подключение…" : registration ? "Создать аккаунт" : "Войти");
    }

    /**
     * Shows a full-screen clickable layer that swallows taps: an initial inside a ring that fills
     * over 2400ms, then a status change at 2400ms and removal at 3000ms.
     */
    void animateLogin(String chosenName) {
        FrameLayout layer = new FrameLayout(host);
        layer.setBackgroundColor(0xff191324);
        layer.setClickable(true);
        LinearLayout content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        layer.addView(content, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        FrameLayout avatar = new FrameLayout(host);
        content.addView(avatar, new LinearLayout.LayoutParams(dp(112), dp(112)));
        TextView initial = new TextView(host);
        // Takes the first code point, not the first char, so a name starting with a surrogate pair
        // keeps the whole symbol; "анна" gives "А".
        initial.setText(chosenName.isEmpty() ? "?" : chosenName.substring(0, chosenName.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
        initial.setTextSize(37);
        initial.setTextColor(0xffa5e6d1);
        initial.setBackground(shape(0xff283e3a, 100, false));
        initial.setGravity(Gravity.CENTER);
        avatar.addView(initial, new FrameLayout.LayoutParams(dp(86), dp(86), Gravity.CENTER));
        // The animator starts as soon as the view is created; progress 0..1 becomes a sweep of
        // 0..360 degrees from the top, so 0.25 draws a quarter from 12 to 3 o'clock.
        avatar.addView(new View(host) {
            private float progress;
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            {
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(2400);
                animator.addUpdateListener(value -> {
                    progress = (float) value.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            }

            @Override
            protected void onDraw(Canvas canvas) {
                float inset = dp(4);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(EDGE);
                canvas.drawOval(inset, inset, getWidth() - inset, getHeight() - inset, paint);
                paint.setColor(ACCENT);
                canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, progress * 360f, false, paint);
            }
        }, new FrameLayout.LayoutParams(-1, -1));
        gap(content, 15);
        text(content, chosenName, 26, TEXT).setGravity(Gravity.CENTER);
        TextView status = text(content, "Выполняется вход", 17, HINT);
        status.setGravity(Gravity.CENTER);
        loginAnimation = layer;
        root.active = false;
        // Inserted at the update overlay's index, which puts it beneath that overlay so update
        // notices stay on top; -1 appends when there is none.
        root.addView(layer, updateLayer == null ? -1 : root.indexOfChild(updateLayer), new FrameLayout.LayoutParams(-1, -1));
        // Each delayed step checks the layer is still current, since clear() or a newer
        // animateLogin replaces loginAnimation.
        layer.postDelayed(() -> {
            if (loginAnimation == layer) {
                status.setText("Вход выполнен");
                status.setTextColor(0xffa5e6d1);
            }
        }, 2400);
        layer.postDelayed(() -> {
            if (loginAnimation != layer) return;
            root.removeView(layer);
            loginAnimation = null;
            // Swiping comes back only if sign-in finished meanwhile and no blocking overlay is up.
            root.active = signedIn && !(updateLayer != null && updateLayer.getTag() == Boolean.TRUE);
        }, 3000);
    }

    /**
     * Wipes every cached selection and list so nothing from a previous account survives, then
     * builds tabs, pages, the notice and shows the first page.
     */
    void signedIn(String accountName) {
        clear();
        signedIn = true;
        root.active = !(updateLayer != null && updateLayer.getTag() == Boolean.TRUE);
        selectedChannel = -1;
        selectedVoice = -1;
        active = -1;
        page = 0;
        available.clear();
        lines.clear();
        accounts.clear();
        drafts.clear();
        pendingPosts.clear();
        online = Collections.emptyList();
        brand(accountName);
        gap(body, 12);
        LinearLayout tabLayout = new LinearLayout(host);
        body.addView(tabLayout);
        String[] labels = {"Каналы", "Комната", "Участники"};
        // Each pass adds one tab to the row and one page under it in body; showPage later leaves
        // only one page visible.
        for (int i = 0; i < 3; i++) {
            int destination = i;
            Button tab = button(tabLayout, labels[i], false, () -> showPage(destination, true));
            tab.setTextSize(14);
            tab.setPadding(dp(2), 0, dp(2), 0);
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            tabs[i] = tab;
            LinearLayout pageLayout = new LinearLayout(host);
            pageLayout.setOrientation(LinearLayout.VERTICAL);
            body.addView(pageLayout);
            pages[i] = pageLayout;
        }

        title(pages[0], "Каналы");
        text(pages[0], "ТЕКСТОВЫЕ КАНАЛЫ", 12, HINT);
        channels = new LinearLayout(host);
        channels.setOrientation(LinearLayout.VERTICAL);
        pages[0].addView(channels);
        gap(pages[0], 16);
        text(pages[0], "ГОЛОСОВЫЕ КОМНАТЫ", 12, HINT);
        for (int i = 0; i < ROOMS.length; i++) {
            int index = i;
            // Selecting a room shows its card at once; join is skipped when already inside it or
            // while another join is pending.
            roomButtons[i] = link(pages[0], ROOMS[i], () -> {
                selectedVoice = index;
                content();
                showPage(1, true);
                if (active != index && !waiting) actions.join(index);
            });
        }
        gap(pages[0], 12);
        link(pages[0], "Выйти из аккаунта", actions::logout);

        contentTitle = text(pages[1], "Комната", 27, TEXT);
        contentTitle.setPadding(0, dp(16), 0, dp(12));
        soundBox = card(pages[1]);
        voiceStatus = text(soundBox, "", 17, ACCENT);
        voicePeople = new LinearLayout(host);
        voicePeople.setOrientation(LinearLayout.VERTICAL);
        soundBox.addView(voicePeople);
        mic = button(soundBox, "Включить микрофон", true, actions::microphone);
        speaker = link(soundBox, "Динамик", actions::speaker);
        // Acts as a toggle: inside the selected room it sends -1 to leave, otherwise it joins the
        // selected room, matching the label voiceState sets.
        leave = link(soundBox, "Выйти из комнаты", () -> {
            if (!waiting) actions.join(active == selectedVoice ? -1 : selectedVoice);
        });
        chatBox = new LinearLayout(host);
        chatBox.setOrientation(LinearLayout.VERTICAL);
        pages[1].addView(chatBox);
        messages = new LinearLayout(host);
        messages.setOrientation(LinearLayout.VERTICAL);
        chatBox.addView(messages);
        composer = field(chatBox, "Сообщение", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        composer.setImeOptions(EditorInfo.IME_ACTION_SEND);
        composer.setOnEditorActionListener((view, action, event) -> {
            // Accepts the IME send action or a hardware Enter key-down only, so the key-up of the
            // same press does not send again.
            if (action == EditorInfo.IME_ACTION_SEND || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                sendMessage();
                return true;
            }
            return false;
        });

        title(pages[2], "Участники");
        roster = new LinearLayout(host);
        roster.setOrientation(LinearLayout.VERTICAL);
        pages[2].addView(roster);

        note = notice(body);
        // No slide for the first page; content() shows the "choose a channel" title until a
        // channels event arrives.
        showPage(0, false);
        content();
    }

    /**
     * Sends only with a selected channel and non-blank trimmed text; on refusal the text stays in
     * the composer, on success it moves to pendingPosts under a fresh nonce.
     */
    private void sendMessage() {
        String value = composer.getText().toString().trim();
        if (selectedChannel >= 0 && !value.isEmpty()) {
            String nonce = UUID.randomUUID().toString();
            if (!actions.send(selectedChannel, value, nonce)) {
                note("Не удалось отправить сообщение.");
                return;
            }
            pendingPosts.put(nonce, value);
            composer.setText("");
            note(null);
        }
    }

    /**
     * Silently ignores out-of-range pages or calls before sign-in; tab backgrounds are recreated
     * on each call to reflect the new selection.
     */
    private void showPage(int destination, boolean animate) {
        if (!signedIn || destination < 0 || destination >= pages.length) return;
        int previous = page;
        page = destination;
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
            tabs[i].setTextColor(i == page ? INK : HINT);
            tabs[i].setSelected(i == page);
            tabs[i].setBackground(new RippleDrawable(ColorStateList.valueOf(0x338888aa), shape(i == page ? ACCENT : SURFACE, 8, false), null));
        }
        if (previous != page) scroll.scrollTo(0, 0);
        // The new page slides in 22dp from the right when moving forward and from the left when
        // moving back, over 135ms, and the keyboard is hidden.
        if (animate && previous != page) {
            pages[page].animate().cancel();
            pages[page].setTranslationX(dp(destination > previous ? 22 : -22));
            pages[page].animate().translationX(0).setDuration(135).start();
            ((InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(body.getWindowToken(), 0);
        }
    }

    /**
     * Returns true when it consumed back: always under a blocking overlay, or when it stepped one
     * page left; false on page 0 or signed out leaves back to the caller.
     */
    boolean back() {
        if (updateLayer != null && updateLayer.getTag() == Boolean.TRUE) return true;
        if (!signedIn || page <= 0) return false;
        showPage(page - 1, true);
        return true;
    }

    /**
     * Saves the current composer into drafts before switching, and clears cached lines only when
     * the channel actually changes, so reselecting keeps them.
     */
    private void selectText(int room, boolean open) {
        if (selectedChannel >= 0) drafts.put(selectedChannel, composer.getText().toString());
        if (selectedChannel != room) lines.clear();
        selectedChannel = room;
        // Clearing the voice selection makes content() show the chat for this channel.
        selectedVoice = -1;
        composer.setText(drafts.get(room));
        content();
        if (open) {
            actions.openChannel(room);
            showPage(1, true);
        }
    }

    /**
     * Title priority is voice room, then channel, then the prompt; the message list is rebuilt
     * from lines on each call but left untouched while a voice room is shown.
     */
    private void content() {
        boolean voice = selectedVoice >= 0;
        contentTitle.setText(voice ? ROOMS[selectedVoice] : selectedChannel >= 0 ? "# " + available.get(selectedChannel) : "Выберите канал");
        soundBox.setVisibility(voice ? View.VISIBLE : View.GONE);
        chatBox.setVisibility(!voice && selectedChannel >= 0 ? View.VISIBLE : View.GONE);
        if (!voice) {
            messages.removeAllViews();
            for (JSONObject item : lines.values()) {
                text(messages, item.optString("name"), 14, ACCENT).setPadding(0, dp(6), 0, 0);
                text(messages, item.optBoolean("deleted") ? "Сообщение удалено" : item.optString("body"), 16, TEXT);
            }
        }
    }

    /**
     * Dispatches on the event type; types other than the named ones fall through to the line
     * handling at the end.
     */
    void chatEvent(String type, JSONObject value) {
        if (!signedIn) return;
        if (type.equals("channels")) {
            available.clear();
            channels.removeAllViews();
            JSONArray array = value.optJSONArray("rooms");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) continue;
                    int room = item.optInt("id", -1);
                    if (room < 0) continue;
                    String label = item.optString("name");
                    available.put(room, label);
                    link(channels, "# " + label, () -> selectText(room, true));
                }
            }
            drafts.keySet().retainAll(available.keySet());
            // Channel ids are never negative, so the first event, with nothing selected, always
            // lands here and picks the first listed channel.
            if (!available.containsKey(selectedChannel)) {
                // selectText resets selectedVoice, so it is saved and restored to keep an open
                // voice card on screen.
                int voice = selectedVoice;
                lines.clear();
                // Setting -1 first stops selectText from saving the composer as a draft of the
                // vanished channel.
                selectedChannel = -1;
                selectText(available.isEmpty() ? -1 : available.keySet().iterator().next(), false);
                selectedVoice = voice;
                content();
                if (selectedChannel >= 0) actions.openChannel(selectedChannel);
            }
            return;
        }
        if (type.equals("presence")) {
            JSONArray array = value.optJSONArray("accounts");
            // A missing array leaves the old account list as it was.
            if (array == null) return;
            accounts.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) accounts.put(item.optLong("id"), item.optString("name"));
            }
            drawRoster();
            return;
        }
        if (type.equals("post_failed")) {
            // The nonce is removed whether or not it is known; an unknown one yields null and only
            // the message is shown. For a composer holding "ok" and failed text "hi" the composer
            // becomes "hi ok".
            String text = pendingPosts.remove(value.optString("nonce"));
            int room = value.optInt("room", -1);
            // Failed text for the visible channel goes back into the composer, before any newer
            // text. Otherwise it goes into that room's draft, before any text already there.
            if (text != null && room == selectedChannel && composer.length() == 0) composer.setText(text);
            else if (text != null && room == selectedChannel) composer.getText().insert(0, text + " ");
            else if (text != null && room >= 0)
                drafts.merge(room, text, (draft, failed) -> draft.isEmpty() ? failed : failed + " " + draft);
            // A missing message gives "", which note() hides.
            note(value.optString("message"));
            return;
        }
        if (type.equals("history")) {
            // History for another channel is dropped; the matching one replaces the cache rather
            // than merging into it.
            if (value.optInt("room", -1) != selectedChannel) return;
            lines.clear();
            JSONArray array = value.optJSONArray("lines");
            if (array != null) for (int i = 0; i < array.length(); i++) storeLine(array.optJSONObject(i));
            content();
            return;
        }
        // A "posted" event both confirms its nonce and, like other line events, may carry the line
        // to display.
        if (type.equals("posted")) pendingPosts.remove(value.optString("nonce"));
        JSONObject item = value.optJSONObject("line");
        if (item != null && item.optInt("room", -1) == selectedChannel) {
            storeLine(item);
            content();
        }
    }

    /**
     * Rechecks the channel and needs an id; an existing id is overwritten, so a later copy of a
     * line replaces the earlier one. With ids 1..101 stored, id 1 is dropped.
     */
    private void storeLine(JSONObject item) {
        if (item != null && item.optInt("room", -1) == selectedChannel && item.has("id")) lines.put(item.optLong("id"), item);
        while (lines.size() > 100) lines.pollFirstEntry();
    }

    /**
     * Online members come first in the given order, each with their voice room or a plain online
     * tag; then accounts not online follow in ascending id order.
     */
    private void drawRoster() {
        roster.removeAllViews();
        Set<Long> onlineIds = new HashSet<>();
        for (IrisConnection.Member member : online) {
            onlineIds.add(member.id);
            text(roster, member.name + (member.id == ownId ? " · вы" : ""), 17, TEXT);
            text(roster, member.room >= 0 && member.room < ROOMS.length ? ROOMS[member.room] : "В сети", 14, ACCENT);
            gap(roster, 9);
        }
        for (Map.Entry<Long, String> entry : accounts.entrySet()) {
            if (onlineIds.contains(entry.getKey())) continue;
            text(roster, entry.getValue() + " · не в сети", 16, HINT);
            gap(roster, 8);
        }
    }

    /**
     * Relies on the views built by signedIn; stores joined room, join progress, own id and
     * members, then redraws counts, the voice card and the roster.
     */
    void voiceState(int room, int requested, boolean joining, boolean microphoneActive, boolean speakerActive, boolean permissionPending, long accountId, List<IrisConnection.Member> members) {
        active = room;
        waiting = joining;
        ownId = accountId;
        online = members;
        // Members with a room outside ROOMS are left out of counts and lists.
        int[] counts = new int[ROOMS.length];
        voicePeople.removeAllViews();
        for (IrisConnection.Member member : members) {
            if (member.room < 0 || member.room >= ROOMS.length) continue;
            counts[member.room]++;
            if (member.room == selectedVoice) text(voicePeople, member.name + (member.muted ? " · без микрофона" : ""), 14, HINT);
        }
        for (int i = 0; i < ROOMS.length; i++) roomButtons[i].setText(ROOMS[i] + "   ·   " + counts[i] + " / 8");
        // Inside only when joined to the room being viewed; with active 0 and selectedVoice 1 the
        // mic is hidden and the button offers to enter room 1.
        boolean inside = active >= 0 && active == selectedVoice;
        voiceStatus.setText(joining ? "Подключение…" : inside ? microphoneActive ? "Микрофон включён" : "Вы слушаете комнату" : "Голосовая комната");
        mic.setVisibility(inside ? View.VISIBLE : View.GONE);
        speaker.setVisibility(inside ? View.VISIBLE : View.GONE);
        mic.setEnabled(!joining && !permissionPending);
        mic.setText(permissionPending ? "Запрос разрешения…" : microphoneActive ? "Выключить микрофон" : "Включить микрофон");
        speaker.setText(speakerActive ? "Вывод · динамик телефона" : "Вывод · системный");
        leave.setEnabled(!joining);
        leave.setText(inside ? "Выйти из комнаты" : "Войти в комнату");
        drawRoster();
    }

    /**
     * Replaces any earlier overlay; null just removes it. A blocking overlay fills the root, a
     * non-blocking one sits at the bottom above the version label.
     */
    void updateOverlay(View overlay, boolean blocking) {
        if (updateLayer != null) root.removeView(updateLayer);
        updateLayer = overlay;
        root.active = signedIn && !blocking;
        if (overlay == null) return;
        // The tag is the flag that back, animateLogin and signedIn read to know whether input is
        // blocked.
        overlay.setTag(blocking);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, blocking ? -1 : -2, Gravity.BOTTOM);
        if (!blocking) params.bottomMargin = dp(28);
        root.addView(overlay, params);
    }

    /**
     * Does nothing while no notice view exists; null or empty text hides it.
     */
    void note(String value) {
        if (note == null) return;
        note.setText(value == null ? "" : value);
        note.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Dropping the login animation here makes its pending callbacks see a mismatch and stop;
     * nulling the form fields makes name(), password() and loginBusy fall back safely once signed
     * in.
     */
    private void clear() {
        if (loginAnimation != null) {
            root.removeView(loginAnimation);
            loginAnimation = null;
        }
        body.removeAllViews();
        scroll.scrollTo(0, 0);
        name = null;
        password = null;
        rememberLogin = null;
        note = null;
    }

    /**
     * Converts dp to pixels and rounds; at density 2.75, 28 gives 77.
     */
    private int dp(float value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * A 1px-wide empty view used only for vertical spacing.
     */
    private void gap(LinearLayout parent, int value) {
        parent.addView(new View(host), new LinearLayout.LayoutParams(1, dp(value)));
    }

    /**
     * Radius is in dp; the optional stroke is a 1dp EDGE border.
     */
    private GradientDrawable shape(int color, int radius, boolean stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        if (stroke) shape.setStroke(dp(1), EDGE);
        return shape;
    }

    private TextView text(LinearLayout parent, String value, int size, int color) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    private void title(LinearLayout parent, String value) {
        TextView view = text(parent, value, 31, TEXT);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(15), 0, dp(7));
    }

    private void brand(String accountName) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(row);
        row.addView(new FoxView(host, false), new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView label = new TextView(host);
        label.setText("Айрис");
        label.setTextSize(19);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setTextColor(TEXT);
        label.setPadding(dp(8), 0, dp(8), 0);
        row.addView(label, new LinearLayout.LayoutParams(-2, -2));
        if (accountName != null) {
            TextView account = new TextView(host);
            account.setText(accountName);
            account.setTextColor(ACCENT);
            account.setTextSize(15);
            account.setGravity(Gravity.END);
            row.addView(account, new LinearLayout.LayoutParams(0, -2, 1));
        }
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(14));
        card.setBackground(shape(SURFACE, 16, true));
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    /**
     * The caption is linked to the field through a generated id so accessibility services read it
     * as the field's label.
     */
    private EditText field(LinearLayout parent, String label, int inputType) {
        TextView caption = text(parent, label, 15, HINT);
        gap(parent, 5);
        EditText field = new EditText(host);
        field.setId(View.generateViewId());
        caption.setLabelFor(field.getId());
        field.setTextColor(TEXT);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setTextSize(17);
        field.setMinHeight(dp(48));
        field.setPadding(dp(12), dp(7), dp(12), dp(7));
        field.setBackground(shape(TILE, 9, true));
        parent.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    /**
     * The hint is cleared while focused and restored on blur.
     */
    private void placeholder(EditText field, String value) {
        field.setHintTextColor(0xff9391a0);
        field.setHint(value);
        field.setOnFocusChangeListener((view, focused) -> field.setHint(focused ? "" : value));
    }

    /**
     * Primary buttons get an accent fill with dark text; others a bordered tile.
     */
    private Button button(LinearLayout parent, String value, boolean primary, Runnable action) {
        Button view = new Button(host);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextSize(16);
        view.setTextColor(primary ? INK : TEXT);
        view.setMinHeight(dp(48));
        view.setPadding(dp(11), dp(7), dp(11), dp(7));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x448888aa), shape(primary ? ACCENT : TILE, 10, !primary), null));
        view.setOnClickListener(clicked -> action.run());
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Same as a secondary button but with a transparent shape and accent text.
     */
    private Button link(LinearLayout parent, String value, Runnable action) {
        Button view = button(parent, value, false, action);
        view.setTextColor(ACCENT);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x338888aa), shape(0, 8, false), null));
        return view;
    }

    /**
     * A polite live region makes screen readers announce new notices; it starts hidden until
     * note() sets text.
     */
    private TextView notice(LinearLayout parent) {
        TextView view = text(parent, "", 15, WARN);
        view.setPadding(dp(2), dp(9), dp(2), dp(9));
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        view.setVisibility(View.GONE);
        return view;
    }
}
