/*
 * Compares a discovered discriminator with the one taken from a setup code.
 */
package com.calverex.sdk.matterlib;

public final class DiscriminatorMatcher {
    private DiscriminatorMatcher() {
    }

    /**
     * A full (12-bit) discriminator must be equal; a short one (4 bits, as a manual pairing code
     * carries it) must equal the top 4 bits of the found one.
     */
    public static boolean matches(int found, int wanted, boolean shortDiscriminator) {
        if (shortDiscriminator) {
            // Example: found 0xF00 with wanted 0xF matches; found 0x7FF with wanted 0xF does not,
            // since its top bits are 0x7.
            return ((found >> 8) & 0x0F) == (wanted & 0x0F);
        }
        return found == wanted;
    }
}
