/*
 * An exception that, when its stack trace is printed to a stream or writer, also prints each inner
 * throwable it holds after its own trace, numbered from 0 and passed with the same output to
 * a_2.a.
 */
package bolts;

import com.google.b.a.a.a.a.a_2;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

public class AggregateException extends Exception {
    /**
     * Starts as the immutable empty list, so with no inner throwables only the base stack trace is
     * printed.
     */
    private List<Throwable> a = Collections.emptyList();

    @Override
    public void printStackTrace(PrintStream ps) {
        super.printStackTrace(ps);
        // Starts at -1 so the pre-increment labels the first inner throwable #0.
        int currIndex = -1;
        for (Throwable throwable : a) {
            ps.append("\n");
            ps.append("  Inner throwable #");
            ps.append(Integer.toString(++currIndex));
            ps.append(": ");
            a_2.a(throwable, ps);
            ps.append("\n");
        }
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
        int currIndex = -1;
        for (Throwable throwable : a) {
            pw.append("\n");
            pw.append("  Inner throwable #");
            pw.append(Integer.toString(++currIndex));
            pw.append(": ");
            a_2.a(throwable, pw);
            pw.append("\n");
        }
    }
}
