/*
 * An immutable value holding a notification's title, text, person and icon. equals and hashCode
 * both use all four fields, so equal instances hash alike and work as map or set keys. toString
 * prints the fields under the letters a to d.
 */
package net.lormelix.notiarch;

import androidx.core.graphics.drawable.IconCompat;

import java.util.Objects;

public final class NotificationInfo extends androidx.work.a0 {
    public final CharSequence title;
    public final CharSequence text;
    public final androidx.core.app.Person person;
    public final IconCompat icon;

    public NotificationInfo(CharSequence title, CharSequence text, androidx.core.app.Person person, IconCompat icon) {
        this.title = title;
        this.text = text;
        this.person = person;
        this.icon = icon;
    }

    @Override
    public final boolean equals(Object obj) {
        // Any other type, and null, compares unequal.
        if (obj instanceof NotificationInfo) {
            NotificationInfo that = (NotificationInfo) obj;
            return
                    Objects.equals(this.title, that.title) &&
                    Objects.equals(this.text, that.text) &&
                    Objects.equals(this.person, that.person) &&
                    Objects.equals(this.icon, that.icon);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is ((h(title)·31 + h(text))·31 + h(person))·31 + h(icon). Null fields count as
        // 0.
        int hash = Objects.hashCode(this.title) * 31;
        hash = (Objects.hashCode(this.text) + hash) * 31;
        hash = (Objects.hashCode(this.person) + hash) * 31;
        return Objects.hashCode(this.icon) + hash;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[4];
        int i = 0;
        values[0] = this.title;
        values[1] = this.text;
        values[2] = this.person;
        values[3] = this.icon;
        String[] names;
        // The literal is never empty, so the split always yields four names, matching the four
        // values by index.
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder(NotificationInfo.class.getSimpleName());
        builder.append("[");
        for (; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // The separator is left out after the last pair. Example: NotificationInfo[a=T, b=X,
            // c=null, d=null].
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
