package com.mirazo.SMSBackupRestore.utilities;

import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * XML serializer for backup files, without namespace support.
 * <p>
 * Besides the XmlSerializer methods, an attribute value can be streamed: startAttribute opens
 * the attribute, getWriter returns a writer that escapes what is written into the value, and
 * endAttribute closes it. This is how the base64 data of MMS parts is written without holding
 * it in memory.
 * <p>
 * Characters XML 1.0 does not allow (control characters, unpaired surrogates) are written as
 * character references, so no message text is lost; KXmlParser reads them back. With the
 * indent-output feature on, elements start on a new line indented by two spaces per level, and
 * empty elements are written as "&lt;name ... /&gt;".
 */
public class KXmlSerializer implements XmlSerializer {

    private static final String FEATURE_INDENT_OUTPUT = "http://xmlpull.org/v1/doc/features.html#indent-output";

    private Writer mWriter;
    private String mEncoding;
    /**
     * Characters above ASCII are written as they are (otherwise as character references).
     */
    private boolean mUnicode;
    /**
     * A start tag is open: its attributes may still be written and its '>' is not written yet.
     */
    private boolean mPendingStartTag;
    private boolean mAttributeOpen;
    private int mDepth;
    private String[] mElementStack = new String[16];
    /**
     * Per depth: whether the children of the element at that depth are put on their own lines.
     */
    private boolean[] mIndent = new boolean[16];
    private final Writer mAttributeValueWriter = new AttributeValueWriter();

    // region Streamed attributes

    /**
     * Opens an attribute of the current start tag whose value is then written with getWriter()
     * and closed with endAttribute().
     */
    public void startAttribute(String name) throws IOException {
        checkNoOpenAttribute();

        if (!mPendingStartTag) {
            throw new IllegalStateException("startAttribute() must follow startTag()");
        }

        mWriter.write(' ');
        mWriter.write(name);
        mWriter.write("=\"");
        mAttributeOpen = true;
    }

    /**
     * Writer for the value of the attribute opened by startAttribute(). What is written is
     * escaped; closing it has no effect.
     */
    public Writer getWriter() {
        if (!mAttributeOpen) {
            throw new IllegalStateException("getWriter() is only valid between startAttribute() and endAttribute()");
        }

        return mAttributeValueWriter;
    }

    public void endAttribute() throws IOException {
        if (!mAttributeOpen) {
            throw new IllegalStateException("No attribute was started");
        }

        mWriter.write('"');
        mAttributeOpen = false;
    }

    private void checkNoOpenAttribute() {
        if (mAttributeOpen) {
            throw new IllegalStateException("The attribute started with startAttribute() is not ended");
        }
    }

    /**
     * Escapes the value of a double quoted attribute as it is written to the output.
     */
    private final class AttributeValueWriter extends Writer {
        @Override
        public void write(char[] chars, int offset, int length) throws IOException {
            if (!mAttributeOpen) {
                throw new IllegalStateException("The attribute is already ended");
            }

            writeEscaped(new String(chars, offset, length), true);
        }

        @Override
        public void write(String text, int offset, int length) throws IOException {
            if (!mAttributeOpen) {
                throw new IllegalStateException("The attribute is already ended");
            }

            writeEscaped(text.substring(offset, offset + length), true);
        }

        @Override
        public void flush() throws IOException {
            mWriter.flush();
        }

        @Override
        public void close() {
            // The output belongs to the serializer.
        }
    }

    // endregion

    // region Output

    @Override
    public void setOutput(OutputStream outputStream, String encoding) throws IOException {
        if (outputStream == null) {
            throw new IllegalArgumentException("outputStream must not be null");
        }

        setOutput(new BufferedWriter(encoding == null
                ? new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
                : new OutputStreamWriter(outputStream, encoding)));
        setEncoding(encoding);
        // Without an encoding the output is UTF-8, which can hold every character.
        mUnicode |= encoding == null;
    }

    @Override
    public void setOutput(Writer writer) {
        mWriter = writer;
        mEncoding = null;
        mUnicode = false;
        mPendingStartTag = false;
        mAttributeOpen = false;
        mDepth = 0;
        mIndent[0] = false;
    }

    private void setEncoding(String encoding) {
        if (encoding != null) {
            mEncoding = encoding;
            mUnicode = encoding.toLowerCase(Locale.US).startsWith("utf");
        }
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        checkNoOpenAttribute();
        setEncoding(encoding);
        mWriter.write("<?xml version='1.0' ");

        if (mEncoding != null) {
            mWriter.write("encoding='");
            mWriter.write(mEncoding);
            mWriter.write("' ");
        }

        if (standalone != null) {
            mWriter.write("standalone='");
            mWriter.write(standalone ? "yes" : "no");
            mWriter.write("' ");
        }

        mWriter.write("?>");
    }

    /**
     * Ends all open elements and flushes.
     */
    @Override
    public void endDocument() throws IOException {
        while (mDepth > 0) {
            endTag(null, mElementStack[mDepth - 1]);
        }

        flush();
    }

    /**
     * Closes an open start tag, unless an attribute is being streamed, and flushes the output.
     */
    @Override
    public void flush() throws IOException {
        if (!mAttributeOpen) {
            closePendingStartTag();
        }

        mWriter.flush();
    }

    private void closePendingStartTag() throws IOException {
        checkNoOpenAttribute();

        if (mPendingStartTag) {
            mWriter.write('>');
            mPendingStartTag = false;
        }
    }

    private void writeIndent() throws IOException {
        if (mIndent[mDepth]) {
            mWriter.write('\n');
            for (int level = 0; level < mDepth; level++) {
                mWriter.write("  ");
            }
        }
    }

    // endregion

    // region Elements and content

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        checkNoNamespace(namespace);
        closePendingStartTag();
        writeIndent();

        if (mDepth + 1 >= mElementStack.length) {
            String[] largerStack = new String[mElementStack.length * 2];
            boolean[] largerIndent = new boolean[mElementStack.length * 2];
            System.arraycopy(mElementStack, 0, largerStack, 0, mDepth);
            System.arraycopy(mIndent, 0, largerIndent, 0, mDepth + 1);
            mElementStack = largerStack;
            mIndent = largerIndent;
        }

        mElementStack[mDepth] = name;
        mIndent[mDepth + 1] = mIndent[mDepth];
        mDepth++;

        mWriter.write('<');
        mWriter.write(name);
        mPendingStartTag = true;
        return this;
    }

    /**
     * A null value is rejected with IllegalArgumentException.
     */
    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        checkNoOpenAttribute();
        checkNoNamespace(namespace);

        if (!mPendingStartTag) {
            throw new IllegalStateException("attribute() must follow startTag()");
        }

        if (value == null) {
            throw new IllegalArgumentException("Null value for attribute " + name);
        }

        mWriter.write(' ');
        mWriter.write(name);
        mWriter.write("=\"");
        writeEscaped(value, true);
        mWriter.write('"');
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        checkNoOpenAttribute();
        checkNoNamespace(namespace);

        if (mDepth == 0 || !mElementStack[mDepth - 1].equals(name)) {
            throw new IllegalArgumentException("</" + name + "> does not match the open element "
                    + (mDepth == 0 ? "(none)" : mElementStack[mDepth - 1]));
        }

        if (mPendingStartTag) {
            mWriter.write(" />");
            mPendingStartTag = false;
            mDepth--;
        } else {
            boolean indentEndTag = mIndent[mDepth];
            mDepth--;

            if (indentEndTag) {
                mWriter.write('\n');
                for (int level = 0; level < mDepth; level++) {
                    mWriter.write("  ");
                }
            }

            mWriter.write("</");
            mWriter.write(name);
            mWriter.write('>');
        }

        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        closePendingStartTag();
        // Mixed content keeps its exact whitespace, so nothing is indented in this element any
        // more.
        mIndent[mDepth] = false;
        writeEscaped(text, false);
        return this;
    }

    @Override
    public XmlSerializer text(char[] buffer, int start, int length) throws IOException {
        return text(new String(buffer, start, length));
    }

    @Override
    public void cdsect(String text) throws IOException {
        closePendingStartTag();
        mIndent[mDepth] = false;
        mWriter.write("<![CDATA[");
        // "]]>" cannot occur inside a section, so the section is split there.
        mWriter.write(text.replace("]]>", "]]]]><![CDATA[>"));
        mWriter.write("]]>");
    }

    @Override
    public void entityRef(String name) throws IOException {
        closePendingStartTag();
        mIndent[mDepth] = false;
        mWriter.write('&');
        mWriter.write(name);
        mWriter.write(';');
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        closePendingStartTag();
        writeIndent();
        mWriter.write("<?");
        mWriter.write(text);
        mWriter.write("?>");
    }

    @Override
    public void comment(String text) throws IOException {
        closePendingStartTag();
        writeIndent();
        mWriter.write("<!--");
        mWriter.write(text);
        mWriter.write("-->");
    }

    @Override
    public void docdecl(String text) throws IOException {
        closePendingStartTag();
        writeIndent();
        mWriter.write("<!DOCTYPE");
        mWriter.write(text);
        mWriter.write('>');
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        closePendingStartTag();
        mWriter.write(text);
    }

    private void writeEscaped(String text, boolean inAttribute) throws IOException {
        int runStart = 0;
        int length = text.length();

        for (int index = 0; index < length; index++) {
            char c = text.charAt(index);
            String escaped;

            if (Character.isHighSurrogate(c) && index + 1 < length && Character.isLowSurrogate(text.charAt(index + 1))) {
                // A complete pair stays as it is; the encoder writes the character.
                if (mUnicode) {
                    index++;
                    continue;
                }
                escaped = "&#" + Character.toCodePoint(c, text.charAt(index + 1)) + ";";
                mWriter.write(text, runStart, index - runStart);
                mWriter.write(escaped);
                index++;
                runStart = index + 1;
                continue;
            }

            escaped = inAttribute ? escapeAttributeChar(c) : escapeTextChar(c);
            if (escaped == null && c >= 0x80 && !mUnicode) {
                escaped = "&#" + (int) c + ";";
            }

            if (escaped != null) {
                mWriter.write(text, runStart, index - runStart);
                mWriter.write(escaped);
                runStart = index + 1;
            }
        }

        mWriter.write(text, runStart, length - runStart);
    }

    /**
     * The escaped form of a character inside a double quoted attribute value, or null when it is
     * written as it is.
     */
    private static String escapeAttributeChar(char c) {
        switch (c) {
            case '"':
                return "&quot;";
            case '\n':
                return "&#10;";
            case '\r':
                return "&#13;";
            case '\t':
                return "&#9;";
            default:
                return escapeTextChar(c);
        }
    }

    private static String escapeTextChar(char c) {
        switch (c) {
            case '&':
                return "&amp;";
            case '<':
                return "&lt;";
            case '>':
                return "&gt;";
            case '\n':
            case '\r':
            case '\t':
                return null;
            default:
                if (c < 0x20 || Character.isSurrogate(c) || c == 0xFFFE || c == 0xFFFF) {
                    return "&#" + (int) c + ";";
                }
                return null;
        }
    }

    // endregion

    // region State, features and namespaces

    @Override
    public int getDepth() {
        return mDepth;
    }

    @Override
    public String getName() {
        return mDepth == 0 ? null : mElementStack[mDepth - 1];
    }

    @Override
    public String getNamespace() {
        return mDepth == 0 ? null : NO_NAMESPACE;
    }

    private static final String NO_NAMESPACE = "";

    private static void checkNoNamespace(String namespace) {
        if (namespace != null && !namespace.isEmpty()) {
            throw new IllegalArgumentException("Namespaces are not supported");
        }
    }

    @Override
    public void setPrefix(String prefix, String namespace) throws IOException {
        throw new IllegalStateException("Namespaces are not supported");
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return (namespace == null || namespace.isEmpty()) ? "" : null;
    }

    /**
     * Only indent-output is supported; it applies from the current depth down.
     */
    @Override
    public void setFeature(String name, boolean state) {
        if (!FEATURE_INDENT_OUTPUT.equals(name)) {
            throw new IllegalStateException("Unsupported feature " + name);
        }

        mIndent[mDepth] = state;
    }

    @Override
    public boolean getFeature(String name) {
        return FEATURE_INDENT_OUTPUT.equals(name) && mIndent[mDepth];
    }

    @Override
    public void setProperty(String name, Object value) {
        throw new IllegalStateException("Unsupported property " + name);
    }

    @Override
    public Object getProperty(String name) {
        return null;
    }

    // endregion
}
