/*
 * Says whether a scanned marking code fits an item's mask as a whole, and answers false instead of
 * failing on a missing mask or scan.
 */
package com.mellelor.pos.lib;

import android.text.TextUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Checks a whole scanned marking code against an item's code mask, a regular expression. */
public final class CodeMatcher {

    private CodeMatcher() {
    }

    public static Result check(String mask, String scanned) {
        // An empty or null mask and a null scan both count as no match, so an item without a mask
        // never validates a code.
        if (TextUtils.isEmpty(mask) || scanned == null) return new Result(false);
        try {
            // Pattern.matches needs the entire scan to fit, so a mask that covers only a prefix of
            // the code fails.
            return new Result(Pattern.matches(mask, scanned));
        } catch (PatternSyntaxException e) {
            // A mask that is not a valid regular expression is treated as a mismatch rather than
            // thrown to the caller.
            return new Result(false);
        }
    }

    public static final class Result {
        private final boolean valid;

        Result(boolean valid) {
            this.valid = valid;
        }

        public boolean isValid() {
            return valid;
        }
    }
}
