/*
 * Handles dialog buttons in one of three ways chosen by action. Action 0 applies a chosen locale
 * and finishes the settings activity with a recreate flag. Action 1 opens a URL taken from a
 * notification. Any other value starts a settings intent, with a fallback if that fails. target
 * and data are cast to a different pair of types per action, so a mismatched pair throws
 * ClassCastException when clicked.
 */
package net.lormelix.notiarch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.HPermissions;
import net.lormelix.util.TextMatchKey;

/**
 * Triggered from dialog buttons.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object data;
    public final byte action;

    public DialogClickListener(Object target, Object data, byte action) {
        this.action = action;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                //preferred language
                final ASettings.PrefsFragment fragment = (ASettings.PrefsFragment) target;
                final TextMatchKey item = (TextMatchKey) data;
                List<Locale> items = item.items;
                // which is the chosen row index. Negative button ids and out-of-range values
                // change nothing, but the dialog is still dismissed.
                if (which >= 0 && which < items.size()) {
                    Locale locale = items.get(which);
                    Log.v("PrefsFragment", "onPreferenceClick, choosen locale: " + locale);
                    // A null entry stands for the system default and is applied as an empty locale
                    // list.
                    if (locale != null) {
                        String languageTag = locale.toLanguageTag();
                        Log.v("HLocale", "recreateLocale: " + languageTag);
                        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.forLanguageTags(languageTag));
                    } else {
                        Log.v("HLocale", "recreateLocale: null (default)");
                        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList());
                    }

                    Intent intent = new Intent();
                    // The recreate extra tells whoever started this activity that the locale
                    // changed.
                    intent.putExtra("recreate", true);

                    android.app.Activity activity = fragment.getActivity();
                    // A detached fragment or a finishing activity skips setting the result.
                    if (activity != null && !activity.isFinishing()) {
                        activity.setResult(android.app.Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }

                dialog.dismiss();
                break;
            }
            case 1: {
                //open link
                AdapterNotifications host = (AdapterNotifications) target;
                String url = (String) data;
                Context context = host.activity;

                try {

                    Uri uri = null;

                    if (!TextUtils.isEmpty(url)) {
                        int start = 0, end = url.length();

                        // Whitespace is trimmed by code point with Character.isWhitespace, which
                        // covers Unicode spaces that String.trim leaves in place.
                        while (start < end) {
                            int c = url.codePointAt(start);
                            if (!Character.isWhitespace(c)) break;
                            start += Character.charCount(c);
                        }

                        while (end > start) {
                            int c = Character.codePointBefore(url, end);
                            if (!Character.isWhitespace(c)) break;
                            end -= Character.charCount(c);
                        }

                        String parsed = url.substring(start, end);
                        if (!parsed.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
                            url = "https://" + parsed;
                        } else {
                            url = parsed;
                        }

                        uri = Uri.parse(url);
                    }

                    // A null or empty URL leaves uri null, so nothing opens and no message is
                    // shown.
                    if (uri != null) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (Exception e) {
                    // Any failure, including no app able to handle the link, shows a long toast
                    // instead of crashing.
                    Toast.makeText(context, AppBase.getLocalizedString(R.string.app_can_not_run), Toast.LENGTH_LONG).show();
                }

                break;
            }
            default: {
                //open settings, falling back to the default settings intent
                Intent settingsIntent = (Intent) target;
                Context context = (Context) data;
                try {
                    context.startActivity(settingsIntent);
                } catch (Throwable e) {
                    Log.e("HPermissions", "dialogSettings, bad settingsIntent, using default", e);
                    context.startActivity(HPermissions.settingsIntent());
                }
            }
        }
    }
}
