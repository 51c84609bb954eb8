package androidx.appcompat.widget;

/** The type of PairHolder's first field; nothing in the app reads it. */
public final class y_2 {
}
