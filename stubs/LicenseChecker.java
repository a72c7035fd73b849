/**
 * Stand-in for the phone's licence service, which is not part of this program. It always
 * answers that this copy is a trial: there is no setter and no key, so the full-version title
 * and the cheat input stay locked.
 */
public final class LicenseChecker {

    private LicenseChecker() {
    }

    public static boolean isTrial() {
        return true;
    }
}
