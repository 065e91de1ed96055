/*
 * Reads a whole URL response through a chain of handle overloads: a string becomes a URL, the URL
 * a connection, and the connection an input stream passed to handle(InputStream), which is closed
 * afterwards whatever happens. AbstractURLInputstreamHandler buffers the full body and hands the
 * bytes to saveBytes, and its getValue returns what saveBytes stored, so a handle call must come
 * first. URLInputstreamHandlerString decodes the bytes as UTF-8 and narrows its overloads to throw
 * only IOException. Each instance keeps the result of its last call.
 */
package com.telravio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.slf4j.Logger;

public abstract class URLInputstreamHandler {
    protected static final Charset UTF8 = Charset.forName("UTF8");
    protected final Logger log;

    protected URLInputstreamHandler(Logger log) {
        this.log = log;
    }

    /**
     * Each public overload converts its argument one step and delegates, so a subclass overriding
     * handle(URLConnection) changes every entry point.
     */
    public void handle(String urlString) throws IOException, HandlerException {
        URL url = new URL(urlString);
        handle(url);
    }

    public void handle(URL url) throws IOException, HandlerException {
        URLConnection connection = url.openConnection();
        handle(connection);
    }

    /**
     * The stream is closed in the finally even when handle(InputStream) throws, and a failed close
     * is only logged so it never replaces the original exception.
     */
    public void handle(URLConnection connection) throws IOException, HandlerException {
        InputStream is = null;
        try {
            is = connection.getInputStream();
            handle(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.warn("Unable to close the InputStream", e);
                }
            }
        }
    }

    //To be overridden
    protected abstract void handle(InputStream is) throws IOException, HandlerException;

    public static abstract class AbstractURLInputstreamHandler<_RETURN_TYPE> extends URLInputstreamHandler {

        public AbstractURLInputstreamHandler(Logger log) {
            super(log);
        }

        @Override
        protected void handle(InputStream is) throws IOException, HandlerException {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                int read;
                // Reads 256-byte chunks until read returns -1 at end of stream; the whole body is
                // held in memory.
                while ((read = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, read);
                }
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        log.warn("Unable to close the OutputStream", e);
                    }
                }
            }
            // Runs after the finally, so saveBytes only sees a fully read body; a read failure
            // skips it and leaves any earlier value in place.
            saveBytes(baos.toByteArray());
        }

        protected abstract void saveBytes(byte[] bytes) throws HandlerException;

        public abstract _RETURN_TYPE getValue();
    }


    public static class URLInputstreamHandlerString extends AbstractURLInputstreamHandler<String> {
        private String value;

        public URLInputstreamHandlerString(Logger log) {
            super(log);
        }

        @Override
        public void handle(String urlString) throws IOException {
            // super.handle(String) dispatches back into this class's handle(URL), and this class's
            // saveBytes never throws HandlerException, so only its cause is rethrown as
            // IOException.
            try {
                super.handle(urlString);
            } catch (HandlerException e) {
                //It should not happen
                assert e.getCause() instanceof IOException;
                throw (IOException) e.getCause();
            }
        }

        @Override
        public void handle(URL url) throws IOException {
            try {
                super.handle(url);
            } catch (HandlerException e) {
                //It should not happen
                assert e.getCause() instanceof IOException;
                throw (IOException) e.getCause();
            }
        }

        @Override
        public void handle(URLConnection connection) throws IOException {
            try {
                super.handle(connection);
            } catch (HandlerException e) {
                assert e.getCause() instanceof IOException;
                throw (IOException) e.getCause();
            }
        }

        @Override
        protected void saveBytes(byte[] bytes) {
            value = new String(bytes, UTF8);
        }

        @Override
        public String getValue() {
            // value stays null until a handle call reaches saveBytes; an empty body gives an empty
            // string, not null.
            if (value == null) {
                throw new IllegalStateException("must call handle(String) or handle(URL) first");
            }
            return value;
        }
    }
}
