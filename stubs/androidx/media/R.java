// Stand-in for the R class of androidx.media, which no registry of this machine has. Two form
// controllers find their dialog title by androidx.media.R.id.title; in an app built with that
// library all "title" ids are one merged id, the app's own.
package androidx.media;

public final class R {
    public static final class id {
        public static final int title = com.talrifen.activity.R.id.title;
    }
}
