/*
 * Runs one of several unrelated jobs chosen by id, casting payload to the type that job expects,
 * so each id must be paired with the matching payload class. Id 0 recreates an activity, using a
 * reflective relaunch on older releases. Id 1 runs and clears a pending runnable, and id 3 loads
 * emoji font metadata and reports the result to a callback. Id 5 builds the activation-key
 * overlay, id 6 sends pending lifecycle pause and stop events, and any other unlisted id runs the
 * daily flag sync. Beyond the two final fields, nothing is shared between jobs.
 */
package app.trial;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;
import android.provider.FontsContract;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;

import com.stitchbrush.crochet.MainActivity;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run. Values 0 to 7 have their own cases, and every other value,
     * negative ones included, falls to the daily sync.
     */
    public final int id;
    /**
     * Cast in run to the type the id's branch needs; a mismatch fails with ClassCastException when
     * run executes, not at construction.
     */
    public final Object payload;

    public TaskRunnable(int id, Object payload) {
        this.id = id;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
                Activity activity = (Activity) payload;
                // A finishing activity is left alone, and every recreate path below is skipped.
                if (!activity.isFinishing()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // From API 28 the platform recreate is used directly, without reflection.
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        activity.recreate();
                        break;
                    } else {
                        // API 26 and 27 need the relaunch method
                        boolean isOreo = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1;
                        Method method = ReflectionCache.relaunchMethod;
                        // On API 26 and 27 with no cached relaunch method, the else branch falls
                        // back to plain recreate. Earlier releases continue here whether or not
                        // that method exists.
                        if (!isOreo || method != null) {
                            // With neither cached stop method present, the reflective path is not
                            // tried.
                            if (ReflectionCache.stopActivityMethod == null && ReflectionCache.stopActivityFallbackMethod == null) {
                                activity.recreate();
                                break;
                            } else {
                                try {
                                    // Any failure here or below, including one thrown by the
                                    // reflective invoke, reaches the catch and falls back to
                                    // recreate.
                                    Object token = ReflectionCache.tokenField.get(activity);
                                    if (token == null) {
                                        activity.recreate();
                                        break;
                                    } else {
                                        Object activityThread = ReflectionCache.mainThreadField.get(activity);
                                        if (activityThread == null) {
                                            activity.recreate();
                                            break;
                                        } else {
                                            Application application = activity.getApplication();
                                            // The callbacks are registered before the first task
                                            // is posted and before the relaunch, so they are in
                                            // place for whatever lifecycle events follow.
                                            LifecycleCheckCallbacks lifecycleCheckCallbacks = new LifecycleCheckCallbacks(activity);
                                            application.registerActivityLifecycleCallbacks(lifecycleCheckCallbacks);
                                            try {
                                                // Posting only queues the task with the token on the
                                                // cached main handler; it never runs inline here.
                                                ReflectionCache.mainHandler.post(new PostedTask(lifecycleCheckCallbacks, token, 1, false));
                                                if (isOreo) {
                                                    // Only API 26 and 27 relaunch through the reflected
                                                    // method with this fixed argument list; other
                                                    // releases that reach this point still call
                                                    // recreate, with the callbacks already registered.
                                                    method.invoke(activityThread, token, null, null, 0, false, null, null, false, false);
                                                    break;
                                                } else {
                                                    activity.recreate();
                                                    break;
                                                }
                                            } finally {
                                                // Posted in finally, so the second task, carrying
                                                // the application and the callbacks, is queued
                                                // whether the relaunch returned or threw.
                                                ReflectionCache.mainHandler.post(new PostedTask(application, lifecycleCheckCallbacks, 2, false));
                                            }
                                        }
                                    }
                                } catch (Throwable ignored) {
                                    activity.recreate();
                                    break;
                                }
                            }
                        } else {
                            activity.recreate();
                            break;
                        }
                    }
                }
                break;
            case 1:
                ActivityHolder activityHolder = (ActivityHolder) payload;
                KotlinIntrinsics.checkNotNull("this$0", activityHolder);
                Runnable runnable = activityHolder.currentRunnable;
                // The field is cleared only after the runnable returns, so if the runnable throws,
                // the field keeps it.
                if (runnable != null) {
                    runnable.run();
                    activityHolder.currentRunnable = null;
                    break;
                }
                break;
            case 2:
                ViewStateHandler.handle((ViewStateHandler) payload);
                break;
            case 3:
                FontLoadTask fontLoadTask = (FontLoadTask) payload;
                // With no callback set, run returns without loading anything and without calling
                // cleanUp.
                synchronized (fontLoadTask.lock) {
                    if (fontLoadTask.callback == null) {
                        return;
                    }
                }
                try {
                    FontInfo fontInfo = fontLoadTask.retrieveFontInfo();
                    int resultCode = fontInfo.resultCode;
                    if (resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        // only waits for the current holder of the lock
                        synchronized (fontLoadTask.lock) {
                        }
                    }
                    // Every code other than OK, including the unavailable case just above, becomes
                    // an exception that the outer catch passes to onFailed.
                    if (resultCode != FontsContract.Columns.RESULT_CODE_OK) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EmojiMetadataHolder metadataHolder;
                    try {
                        // Two trace sections open here, and each closes in its own finally, inner
                        // first, so the trace stays balanced even when typeface creation throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        SupportUtils.beginSection("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        try {
                            typeface = TypefaceLoader.impl.createFromFontInfo(fontLoadTask.context, new FontInfo[]{fontInfo}, Typeface.NORMAL);
                        } finally {
                            Trace.endSection();
                        }
                        // The font file at fontInfo.uri is memory-mapped. A null buffer or a null
                        // typeface from the step above both end in onFailed through the thrown
                        // exception.
                        MappedByteBuffer buffer = TypefaceCompatUtil.mmap(fontLoadTask.context, fontInfo.uri);
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataHolder = new EmojiMetadataHolder(typeface, KotlinIntrinsics.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read and called while holding the same lock checked at the
                    // start. An exception thrown by onLoaded is caught below and reported again
                    // through onFailed.
                    synchronized (fontLoadTask.lock) {
                        CompatUtils listener = fontLoadTask.callback;
                        if (listener != null) {
                            listener.onLoaded(metadataHolder);
                        }
                    }
                    // cleanUp runs after the callback on both the success path and the failure
                    // path.
                    fontLoadTask.cleanUp();
                    break;
                } catch (Throwable error) {
                    synchronized (fontLoadTask.lock) {
                        CompatUtils listener = fontLoadTask.callback;
                        if (listener != null) {
                            listener.onFailed(error);
                        }
                    }
                    fontLoadTask.cleanUp();
                }
                break;
            case 4:
                Iterator it = ((ItemCollection) payload).items.iterator();
                if (it.hasNext()) {
                    it.next().getClass();
                    throw new ClassCastException();
                }
                break;
            case 5:
                MainActivity.AccountBridge accountBridge = (MainActivity.AccountBridge) payload;
                MainActivity mainActivity = accountBridge.mainActivity;
                // The overlay is built only when the activity can run UI, has a session and is
                // active; otherwise the branch does nothing.
                if (mainActivity.canRunUi() && accountBridge.mainActivity.session != null && accountBridge.mainActivity.active) {
                    MainActivity mainActivity2 = accountBridge.mainActivity;
                    // Children go into the card in this order: title, device-code row, key input,
                    // verify button, back button, status text. That is also their top-to-bottom
                    // order on screen.
                    LinearLayout linearLayoutCreateCard = mainActivity2.createCard();
                    linearLayoutCreateCard.addView(mainActivity2.createTitleText("正式授权"));
                    LinearLayout linearLayout = new LinearLayout(mainActivity2);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                    linearLayout.setBackground(mainActivity2.buildRoundedBackground("#161618", 10, "#3f3f46"));
                    linearLayout.setPadding(mainActivity2.dp(12), mainActivity2.dp(10), mainActivity2.dp(10), mainActivity2.dp(10));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = mainActivity2.dp(12);
                    linearLayout.setLayoutParams(layoutParams);
                    LinearLayout linearLayout2 = new LinearLayout(mainActivity2);
                    linearLayout2.setOrientation(LinearLayout.VERTICAL);
                    // A width of 0 with weight 1 lets this column take all the width the copy
                    // button leaves, which pushes the button to the row's right end.
                    linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    TextView textView = new TextView(mainActivity2);
                    textView.setText("本机设备码（绑定授权用）");
                    textView.setTextColor(Color.parseColor("#a1a1aa"));
                    textView.setTextSize(11.0f);
                    TextView textView2 = new TextView(mainActivity2);
                    // The activity's accountId is shown as the code that the copy button next to
                    // it acts on.
                    textView2.setText(mainActivity2.accountId);
                    textView2.setTextColor(Color.parseColor("#7dd3fc"));
                    textView2.setTextSize(17.0f);
                    textView2.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    linearLayout2.addView(textView);
                    linearLayout2.addView(textView2);
                    Button button = new Button(mainActivity2);
                    button.setText("复制设备码");
                    button.setAllCaps(false);
                    button.setTextColor(Color.parseColor("#ffffff"));
                    button.setTextSize(12.0f);
                    button.setBackground(mainActivity2.buildRoundedBackground("#323238", 8, "#52525b"));
                    button.setPadding(mainActivity2.dp(12), mainActivity2.dp(6), mainActivity2.dp(12), mainActivity2.dp(6));
                    button.setOnClickListener(new MainClickListener(mainActivity2, 1));
                    linearLayout.addView(linearLayout2);
                    linearLayout.addView(button);
                    linearLayoutCreateCard.addView(linearLayout);
                    EditText editText = new EditText(mainActivity2);
                    editText.setHint("输入正式授权卡密");
                    editText.setHintTextColor(Color.parseColor("#a1a1aa"));
                    editText.setTextColor(Color.WHITE);
                    editText.setTextSize(15.0f);
                    editText.setSingleLine();
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editText.setBackground(mainActivity2.buildRoundedBackground("#161618", 10, "#3f3f46"));
                    editText.setPadding(mainActivity2.dp(12), mainActivity2.dp(10), mainActivity2.dp(12), mainActivity2.dp(10));
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams2.bottomMargin = mainActivity2.dp(8);
                    editText.setLayoutParams(layoutParams2);
                    // A stored key is prefilled only when hasOfficialPrefix accepts it; otherwise
                    // the field starts empty and shows its hint.
                    String strReadStoredCdk = SupportUtils.readStoredCdk(mainActivity2);
                    if (SupportUtils.hasOfficialPrefix(strReadStoredCdk)) {
                        editText.setText(strReadStoredCdk);
                    }
                    Button buttonCreateButton = mainActivity2.createButton("验证并激活卡密", true);
                    Button buttonCreateButton2 = mainActivity2.createButton(mainActivity2.session == null ? "返回登录" : "返回作品", false);
                    TextView textViewCreateBodyText = mainActivity2.createBodyText("正式卡密需要联网校验。");
                    buttonCreateButton2.setOnClickListener(new MainClickListener(mainActivity2, 0));
                    // The verify listener gets references to the input, the status line and both
                    // buttons.
                    buttonCreateButton.setOnClickListener(new LicenseClickListener(mainActivity2, editText, textViewCreateBodyText, buttonCreateButton, buttonCreateButton2));
                    linearLayoutCreateCard.addView(editText);
                    linearLayoutCreateCard.addView(buttonCreateButton);
                    linearLayoutCreateCard.addView(buttonCreateButton2);
                    linearLayoutCreateCard.addView(textViewCreateBodyText);
                    // The card is wrapped for scrolling before showOverlay displays it.
                    mainActivity2.showOverlay(mainActivity2.wrapInScroll(linearLayoutCreateCard));
                    break;
                }
                break;
            case 6:
                LifecycleObserverHolder lifecycleObserverHolder = (LifecycleObserverHolder) payload;
                KotlinIntrinsics.checkNotNull("this$0", lifecycleObserverHolder);
                int resumedCount = lifecycleObserverHolder.resumedCount;
                LifecycleRegistry registry = lifecycleObserverHolder.registry;
                // resumedCount 0 sends ON_PAUSE and records it. ON_STOP follows only once a pause
                // has been recorded, in this run or an earlier one. For example, resumedCount 0
                // with startedCount 0 sends both events in order, while resumedCount 1 with
                // startedCount 0 sends ON_STOP only if pauseSent was already true.
                if (resumedCount == 0) {
                    lifecycleObserverHolder.pauseSent = true;
                    registry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
                }
                if (lifecycleObserverHolder.startedCount == 0 && lifecycleObserverHolder.pauseSent) {
                    registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
                    lifecycleObserverHolder.stopSent = true;
                    break;
                }
                break;
            case 7:
                // Id 7 has no work.
                break;
            default:
                DaySyncState daySyncState = (DaySyncState) payload;
                // scheduled is cleared first, so it reads false even when this run returns early
                // below.
                daySyncState.scheduled = false;
                // An upload in flight or a stopped state ends the run without rescheduling.
                if (!daySyncState.uploading && !daySyncState.stopped) {
                    if (!SupportUtils.isNetworkAvailable(daySyncState.context)) {
                        // When offline, the run reschedules through scheduleSync with 30000 and
                        // leaves stored data untouched.
                        daySyncState.scheduleSync(30000L);
                        break;
                    } else {
                        // day number counted in UTC+8
                        long today = (System.currentTimeMillis() + 28800000) / 86400000;
                        SharedPreferences sharedPreferences = daySyncState.preferences;
                        // A missing uid reads as empty, which blocks the upload below.
                        String uid = sharedPreferences.getString("uid", "");
                        JSONArray entries = new JSONArray();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Drops pending: and sent: keys older than today - 13, keeping a 14-day
                        // window. The day follows the first ':', and a non-numeric
                        // suffix throws NumberFormatException.
                        for (String key : sharedPreferences.getAll().keySet()) {
                            if (key.startsWith("pending:") || key.startsWith("sent:")) {
                                if (Long.parseLong(key.substring(key.indexOf(':') + 1)) < today - 13) {
                                    editor.remove(key);
                                }
                            }
                        }
                        editor.apply();
                        // Scans the same 14 days, today - 13 through today, and keeps only days
                        // whose pending flags are nonzero, each as an object with day and flags.
                        for (long j = today - 13; j <= today; j++) {
                            try {
                                int flags = sharedPreferences.getInt("pending:" + j, 0);
                                if (flags != 0) {
                                    entries.put(new JSONObject().put("day", j).put("flags", flags));
                                }
                            } catch (JSONException e) {
                                // A JSONException ends the run with nothing uploaded and nothing
                                // rescheduled.
                                return;
                            }
                        }
                        if (!uid.isEmpty() && entries.length() != 0) {
                            // uploading is set before the hand-off, so a run that arrives while
                            // the upload is pending exits at the check above.
                            daySyncState.uploading = true;
                            // The upload runs on the state's executor rather than this thread, as
                            // BackgroundTask id 6 with the uid and the collected entries.
                            daySyncState.executor.execute(new BackgroundTask(daySyncState, uid, entries, 6));
                            break;
                        }
                    }
                }
                break;
        }
    }
}
