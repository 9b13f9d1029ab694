/*
 * Unchecked exception with a string code, "-1" unless the message-and-code constructor sets one,
 * that can render a stack trace as text. getTrackMessage builds that text once and caches it: the
 * trace of the held throwable, which is this exception for message constructors and the given
 * cause otherwise, followed by "Caused by" sections for each nested cause, each trimmed of
 * trailing frames shared with the trace before it.
 */
package com.ai.ipu.count.util;

public class IpuCountException extends RuntimeException {

    private static final long serialVersionUID = 9115907602835454339L;

    /**
     * The throwable whose trace getTrackMessage renders.
     */
    private Throwable throwable;

    /**
     * Rendered trace cache; null until the first getTrackMessage call, and never rebuilt
     * afterwards.
     */
    private String message;

    private String code;

    {
        // The initializer runs before each constructor body, so the code constructor can still
        // replace this default.
        code = "-1";
    }

    public IpuCountException(String detailMessage) {
        super(detailMessage);
        this.throwable = this;
    }

    public IpuCountException(String detailMessage, String code) {
        super(detailMessage);
        this.throwable = this;
        this.code = code;
    }

    public IpuCountException(Throwable throwable) {
        super(throwable);
        this.throwable = throwable;
    }

    public IpuCountException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.throwable = throwable;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    public String getTrackMessage() {
        if (message == null) {
            StringBuilder msg = new StringBuilder();
            appendStackTrace(msg.append(IpuCountConstant.LINE_SEPARATOR));
            message = msg.toString();
        }
        return message;
    }

    private String getToString(Throwable e) {
        String s = e.getClass().getName();
        String message = e.getLocalizedMessage();
        return (message != null) ? (s + ": " + message) : s;
    }

    private void appendStackTrace(StringBuilder msg) {
        synchronized (msg) {
            msg.append(getToString(throwable)).append(IpuCountConstant.LINE_SEPARATOR);
            StackTraceElement[] trace = throwable.getStackTrace();
            for (int i = 0; i < trace.length; i++)
                msg.append("\tat " + trace[i]).append(IpuCountConstant.LINE_SEPARATOR);
            Throwable ourCause = throwable.getCause();
            if (ourCause != null)
                appendStackTraceAsCause(ourCause, msg, trace);
        }
    }

    private void appendStackTraceAsCause(Throwable cause, StringBuilder msg, StackTraceElement[] causedTrace) {
        StackTraceElement[] trace = cause.getStackTrace();
        // Walks both traces back from their last frames while they match. E.g. 5 cause frames
        // against 4, last 3 equal: m stops at 1, framesInCommon is 5-1-1=3, frames 0 and 1 print,
        // then "... 3 more".
        int m = trace.length - 1;
        int n = causedTrace.length - 1;
        while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
            m--;
            n--;
        }
        int framesInCommon = trace.length - 1 - m;
        msg.append("Caused by: " + getToString(cause)).append(IpuCountConstant.LINE_SEPARATOR);
        for (int i = 0; i <= m; i++)
            msg.append("\tat " + trace[i]).append(IpuCountConstant.LINE_SEPARATOR);
        if (framesInCommon != 0)
            msg.append("\t... " + framesInCommon + " more").append(IpuCountConstant.LINE_SEPARATOR);

        // The next cause is compared against this cause's full trace, not the top-level one.
        Throwable ourCause = cause.getCause();
        if (ourCause != null)
            appendStackTraceAsCause(ourCause, msg, trace);
    }
}
