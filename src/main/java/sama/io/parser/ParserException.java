package sama.io.parser;

import java.io.IOException;

/**
 * <p>
 * Title: ParserException
 * </p>
 * <p>
 * Description: This is used when the parser finds an error.
 * </p>
 */

public class ParserException extends IOException {
    /**
     * Since this is an IOException, IOException handlers also catch parse errors.
     */
    public ParserException() {
        super();
    }

    public ParserException(String s) {
        super(s);
    }
}
