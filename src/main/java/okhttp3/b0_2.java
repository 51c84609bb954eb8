package okhttp3;

/** The type of PairHolder's second field; nothing in the app reads it. */
public final class b0_2 {
}
