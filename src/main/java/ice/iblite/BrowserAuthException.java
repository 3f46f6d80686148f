package ice.iblite;

import java.io.IOException;

/**
 * Thrown by BrowserURLLoader when a page needs a login that was refused or cancelled. The
 * message is HTML, shown in the frame in place of the page.
 */
class BrowserAuthException extends IOException {
    BrowserAuthException(String message) {
        super(message);
    }
}
