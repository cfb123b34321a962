/*
 * Sample input with two array initializers that read the constants BASE and VIP.
 */
package shop;

class Prices {
    static final int BASE = 100, VIP = 80;

    int[] rates() {
        return new int[] {BASE, VIP, BASE};
    }

    int[] tiers() {
        return new int[] {BASE, VIP};
    }
}
