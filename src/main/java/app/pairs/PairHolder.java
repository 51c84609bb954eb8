/*
 * Immutable holder pairing one y_2 and one b0_2 reference, fixed at construction.
 */
package app.pairs;

import androidx.appcompat.widget.y_2;

import okhttp3.b0_2;

public final class PairHolder {
    public final y_2 first;
    public final b0_2 second;

    /**
     * Stores both arguments as given; null is not rejected.
     */
    public PairHolder(y_2 first, b0_2 second) {
        this.first = first;
        this.second = second;
    }
}
