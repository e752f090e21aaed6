/*
 * Maps one value to another, with the id byte given at construction choosing which of fourteen
 * conversions apply runs. Most cases cast the input to the type that case expects, so a wrong
 * input fails with a ClassCastException. Cases 6 and 8 return Optional values instead of throwing
 * on bad input, and case 9 turns an Optional into a Stream.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.util.JsonReader;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lormelix.notiarch.AMain;

public final class ValueMapper implements Function {

    public final byte id;

    public ValueMapper(byte i) {
        this.id = i;
    }


    @Override
    public final Object apply(Object obj) {
        switch (id) {
            case 0:
                // Cases 0 and 1 read an Object[] entry, returning its first element as a Character
                // or its second as an Integer.
                Object[] entry = (Object[]) obj;
                return (Character) entry[0];
            case 1:
                entry = (Object[]) obj;
                return (Integer) entry[1];
            case 2:
                return obj.toString();
            case 3:
                Integer key = (Integer) obj;
                return (String) NameTable.byId.get(key);
            case 4:
                return ((File) obj).getName();
            case 5:
                java.util.Map.Entry entry2 = (java.util.Map.Entry) obj;
                // Formats an entry as key=value, for example key "a" and value 1 give "a=1"; a
                // null key or value shows as "null".
                return String.format("%s=%s", entry2.getKey(), entry2.getValue());
            case 6:
                java.io.File legacyLogFile = (java.io.File) obj;
                java.util.Optional result;
                try {
                    String json = com.google.firebase.crashlytics.internal.persistence.b.f(legacyLogFile);
                    com.google.firebase.crashlytics.internal.model.k0 parsed;
                    // An IllegalStateException from parsing is rethrown as IOException, so read
                    // and parse failures alike end in the outer catch, which logs and returns
                    // Optional.empty().
                    try (JsonReader reader = new JsonReader(new StringReader(json))) {
                        parsed = com.google.firebase.crashlytics.internal.model.serialization.a.h(reader);
                    } catch (IllegalStateException e) {
                        throw new IOException(e);
                    }
                    result = java.util.Optional.of(parsed);
                } catch (IOException e) {
                    Log.w("FirebaseCrashlytics", "Unable to read the Profiling Manager file ", e);
                    result = java.util.Optional.empty();
                }
                return result;
            case 7:
                com.google.firebase.crashlytics.internal.persistence.k cacheKey = (com.google.firebase.crashlytics.internal.persistence.k) obj;
                // Joins the four fields with commas and no escaping, so a comma inside a field
                // stays as it is.
                return cacheKey.a + "," + cacheKey.b + "," + cacheKey.c + "," + cacheKey.d;
            case 8:
                String[] entryData = ((String) obj).split(",");
                // Lines with fewer than four comma parts, or whose second part is not "7" or "8",
                // give Optional.empty().
                if (entryData.length >= 4) {
                    java.util.Set legacyType = java.util.Set.of(String.valueOf(8), String.valueOf(7));
                    if (legacyType.contains(entryData[1])) {
                        try {
                            String sessionId = entryData[0];
                            int priority = Integer.parseInt(entryData[1]);
                            String filePath = entryData[2];
                            // Parts from index 3 on are rejoined with commas, so the last field
                            // may itself hold commas; for example "s,8,null,x,y" yields session
                            // "s", priority 8 and label "x,y", built with the three-argument
                            // constructor because the path is "null".
                            String label = Arrays.stream(entryData).skip(3L).collect(Collectors.joining(","));
                            com.google.firebase.crashlytics.internal.persistence.k parsedKey = filePath.equals("null") ? new com.google.firebase.crashlytics.internal.persistence.k(sessionId, priority, label) :
                                                                                                              new com.google.firebase.crashlytics.internal.persistence.k(priority, sessionId, filePath, label);
                            return java.util.Optional.of(parsedKey);
                        } catch (NumberFormatException e3) {
                            Log.e("FirebaseCrashlytics", "Malformed line; ", e3);
                            return java.util.Optional.empty();
                        }
                    }
                    return java.util.Optional.empty();
                }
                return java.util.Optional.empty();
            case 9:
                java.util.Optional optional = (java.util.Optional) obj;
                // Turns an Optional into a stream of zero or one element.
                return optional.isPresent() ? Stream.of(optional.get()) : Stream.empty();
            case 10:
                androidx.core.util.Pair pairObj = (androidx.core.util.Pair) obj;
                Handler handler = AMain.handler;
                // Returns the pair's second value as a CharSequence.
                return (CharSequence) pairObj.second;
            case 11:
                Intent intent = (Intent) obj;
                // Adds the flags to the given intent itself and returns that same object.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                return intent;
            case 12:
                java.util.Map.Entry entry3 = (java.util.Map.Entry) obj;
                return (String) entry3.getKey();
            // Any id outside 0..12 returns the entry's value.
            default:
                java.util.Map.Entry entry4 = (java.util.Map.Entry) obj;
                return entry4.getValue();
        }
    }
}
