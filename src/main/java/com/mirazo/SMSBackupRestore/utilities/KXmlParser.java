/*
 * Reads XML from a Reader or a byte stream through one growable char buffer, where mPosition and
 * mLimit mark the unread characters and ensure() refills them. next() and nextToken() share
 * nextEvent, which dispatches on the next characters to the text, comment, CDATA, doctype,
 * processing instruction and tag readers; they all append to the shared mText and keep mLineNumber
 * current. A start tag is read by readStartTag and readRemainingAttributes, which can stop in the
 * middle of the tag at a deferred binary value. The rest of the tag is then read by the
 * readAndAppendBinaryData methods or by the next call to next(). An element-name stack checks that
 * end tags match. setInput must come before any event is read and before entities are defined.
 */
package com.mirazo.SMSBackupRestore.utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Non-validating XML pull parser for backup files, without namespace processing.
 * <p>
 * MMS parts carry their content base64 encoded in the "data" attribute of the "part" element,
 * which can be many megabytes. Two modes keep that value from being built as a String:
 * <ul>
 * <li>setIgnoreBinaryData(true): the value is skipped and the attribute is left out of the
 * attribute list.</li>
 * <li>setDeferBinaryDataProcessing(true): the tag is read only up to the start of the value. The
 * attribute is listed with an empty value, and readAndAppendBinaryDataToStream or
 * readAndAppendBinaryDataToWriter then copies the value straight from the input. If the value is
 * not read before next(), it is skipped. Attributes written after "data" become available only
 * once the value has been read; backups always write "data" last.</li>
 * </ul>
 * next() skips comments, processing instructions and the document type declaration, joins text
 * and CDATA sections, and does not report whitespace outside the root element. nextToken()
 * reports them one by one, with entity references already replaced in the text.
 */
public class KXmlParser implements XmlPullParser {

    /**
     * The element name is compared ignoring case, and the attribute name exactly.
     */
    private static final String BINARY_DATA_ELEMENT = "part";
    private static final String BINARY_DATA_ATTRIBUTE = "data";
    /**
     * Used as the first size of the char buffer, the size of the BufferedInputStream and the size
     * of the byte buffer in writeBytes.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * A declaration whose "?>" falls beyond this many bytes is not examined, and the input is read
     * as UTF-8.
     */
    private static final int ENCODING_DETECTION_LIMIT = 1024;

    private Reader mReader;
    private String mInputEncoding;
    /**
     * Unread characters are mBuffer[mPosition..mLimit). The buffer doubles only when a lookahead
     * does not fit even after compaction.
     */
    private char[] mBuffer = new char[BUFFER_SIZE];
    private int mPosition;
    private int mLimit;
    /**
     * 1-based. It counts '\n' and lone '\r' as they are passed.
     */
    private int mLineNumber;
    private boolean mEndOfInput;

    private int mEventType;
    private String mName;
    /**
     * Holds the content of the current text, comment, CDATA, doctype or processing instruction
     * token. mTextString caches it as a String and is cleared whenever mText changes.
     */
    private final StringBuilder mText = new StringBuilder();
    private String mTextString;
    private boolean mIsWhitespace;
    /**
     * Names of the open elements are in mElementStack[0..mDepth). After an END_TAG the depth is
     * lowered only on the following call, so getDepth still counts the closed element while its
     * END_TAG is current.
     */
    private int mDepth;
    private String[] mElementStack = new String[16];

    /**
     * Parallel arrays in which only the first mAttributeCount entries belong to the current tag;
     * older entries are left in place and overwritten later.
     */
    private int mAttributeCount;
    private String[] mAttributeNames = new String[16];
    private String[] mAttributeValues = new String[16];
    private final StringBuilder mValueBuilder = new StringBuilder();

    /**
     * The current start tag ended with "/>", so next() reports its end tag.
     */
    private boolean mEmptyElementTag;
    /**
     * The attributes of the current start tag have not all been read yet.
     */
    private boolean mStartTagIncomplete;
    /**
     * The input is positioned inside the deferred binary data value.
     */
    private boolean mBinaryDataPending;
    /**
     * Quote character that closes the deferred value.
     */
    private char mBinaryDataQuote;

    private boolean mIgnoreBinaryData;
    private boolean mDeferBinaryData;

    /**
     * Filled by defineEntityReplacementText. resetState leaves it alone, so definitions carry over
     * to later inputs.
     */
    private final Map<String, String> mEntityReplacements = new HashMap<>();
    /**
     * Allocated on first use by writeBytes and reused afterwards.
     */
    private byte[] mByteBuffer;

    public KXmlParser() {
        resetState();
    }

    // region Binary data

    /**
     * When true, the "data" attribute of "part" elements is skipped while reading.
     */
    public void setIgnoreBinaryData(boolean ignore) {
        mIgnoreBinaryData = ignore;
    }

    /**
     * When true, the "data" attribute of "part" elements is left in the input until it is read
     * with readAndAppendBinaryDataToStream or readAndAppendBinaryDataToWriter.
     */
    public void setDeferBinaryDataProcessing(boolean defer) {
        // If both modes are on, ignoring wins, because readRemainingAttributes checks it first.
        mDeferBinaryData = defer;
    }

    /**
     * Writes the value of the current element's "data" attribute (base64 text) to the stream as
     * ASCII bytes, e.g. into a base64 decoding stream. Does nothing when there is none or it was
     * read already.
     */
    public void readAndAppendBinaryDataToStream(OutputStream outputStream)
            throws IOException, XmlPullParserException {
        if (mBinaryDataPending) {
            copyAttributeValue(mBinaryDataQuote, outputStream, null);
            mBinaryDataPending = false;
            // Continues after the closing quote, so the attributes after "data" and the empty-tag
            // state become known.
            readRemainingAttributes();
        } else {
            // Without deferral the value was read as a normal attribute. After a deferred value
            // has been read its listed value is "", so nothing is written a second time. In ignore
            // mode the attribute is not listed and nothing is written.
            String value = getAttributeValue(null, BINARY_DATA_ATTRIBUTE);
            if (value != null) {
                writeBytes(value, 0, value.length(), outputStream);
            }
        }
    }

    /**
     * Writes the value of the current element's "data" attribute to the writer as it reads, with
     * references replaced, e.g. into the writer of KXmlSerializer.startAttribute, which escapes
     * it. Does nothing when there is none or it was read already.
     */
    public void readAndAppendBinaryDataToWriter(Writer writer) throws IOException, XmlPullParserException {
        if (mBinaryDataPending) {
            copyAttributeValue(mBinaryDataQuote, null, writer);
            mBinaryDataPending = false;
            readRemainingAttributes();
        } else {
            String value = getAttributeValue(null, BINARY_DATA_ATTRIBUTE);
            if (value != null) {
                writer.write(value);
            }
        }
    }

    // endregion

    // region Input

    @Override
    public void setInput(Reader reader) throws XmlPullParserException {
        resetState();
        mReader = reader;
        // The encoding of a Reader is not known here, so getInputEncoding returns null.
        mInputEncoding = null;
    }

    /**
     * A null encoding is taken from the byte order mark or the XML declaration, and is UTF-8
     * without either.
     */
    @Override
    public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream must not be null");
        }

        resetState();

        try {
            // detectEncoding needs mark and reset, which the buffered stream provides.
            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            String encoding = inputEncoding;

            if (encoding == null) {
                encoding = detectEncoding(bufferedStream);
            }

            mInputEncoding = encoding;
            // If detectEncoding skipped a UTF-8 byte order mark, the decoder starts after it.
            mReader = new InputStreamReader(bufferedStream, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new XmlPullParserException("Unsupported encoding " + inputEncoding, this, e);
        } catch (IOException e) {
            throw new XmlPullParserException("Could not read the input", this, e);
        }
    }

    @Override
    public String getInputEncoding() {
        return mInputEncoding;
    }

    /**
     * Features, entity definitions, binary data modes and the grown buffers are kept; only the
     * reading position and event state start over.
     */
    private void resetState() {
        mReader = null;
        mPosition = 0;
        mLimit = 0;
        mLineNumber = 1;
        mEndOfInput = false;
        mEventType = START_DOCUMENT;
        mName = null;
        mText.setLength(0);
        mTextString = null;
        mIsWhitespace = false;
        mDepth = 0;
        mAttributeCount = 0;
        mEmptyElementTag = false;
        mStartTagIncomplete = false;
        mBinaryDataPending = false;
    }

    /**
     * Reads the encoding from the byte order mark (which is then skipped) or the encoding
     * pseudo-attribute of the XML declaration.
     */
    private static String detectEncoding(BufferedInputStream stream) throws IOException {
        // The loop fills up to 1024 bytes, since one read may return fewer. Resetting afterwards
        // lets the reader start from the first byte again.
        stream.mark(ENCODING_DETECTION_LIMIT);
        byte[] head = new byte[ENCODING_DETECTION_LIMIT];
        int count = 0;
        int read;
        while (count < head.length && (read = stream.read(head, count, head.length - count)) != -1) {
            count += read;
        }
        stream.reset();

        // The UTF-8 byte order mark is skipped here so that it does not reach the text as a
        // character.
        if (count >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            stream.skip(3);
            return "UTF-8";
        }

        if (count >= 2 && (((head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF)
                || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE))) {
            // The UTF-16 decoder reads and drops the byte order mark itself.
            return "UTF-16";
        }

        // "<?" written in UTF-16 without a byte order mark, with the zero byte second (little
        // endian) or first (big endian).
        if (count >= 4 && head[0] == '<' && head[1] == 0 && head[2] == '?' && head[3] == 0) {
            return "UTF-16LE";
        }

        if (count >= 4 && head[0] == 0 && head[1] == '<' && head[2] == 0 && head[3] == '?') {
            return "UTF-16BE";
        }

        // ISO-8859-1 maps each byte to one char, so indexes match byte offsets. For example, <?xml
        // version="1.0" encoding='ISO-8859-1'?> is cut at "?>", the scan walks from "encoding" to
        // the first quote, and the name between the quotes is returned. An empty name such as
        // encoding="" fails the quoteEnd check and falls through to UTF-8.
        if (count >= 5 && head[0] == '<' && head[1] == '?' && head[2] == 'x' && head[3] == 'm' && head[4] == 'l') {
            String declaration = new String(head, 0, count, StandardCharsets.ISO_8859_1);
            int end = declaration.indexOf("?>");
            if (end > 0) {
                declaration = declaration.substring(0, end);
                int index = declaration.indexOf("encoding");
                if (index > 0) {
                    int quoteStart = index + "encoding".length();
                    while (quoteStart < declaration.length() && declaration.charAt(quoteStart) != '"'
                            && declaration.charAt(quoteStart) != '\'') {
                        quoteStart++;
                    }
                    if (quoteStart < declaration.length()) {
                        int quoteEnd = declaration.indexOf(declaration.charAt(quoteStart), quoteStart + 1);
                        if (quoteEnd > quoteStart + 1) {
                            return declaration.substring(quoteStart + 1, quoteEnd);
                        }
                    }
                }
            }
        }

        return "UTF-8";
    }

    /**
     * Makes at least count characters available from mPosition, unless the input ends first.
     */
    private boolean ensure(int count) throws IOException {
        // Compacts the unread characters to the front, grows the buffer only when they fill it,
        // and reads more. For example, with mPosition 16000 and mLimit 16384, a request for 9
        // moves the 384 unread chars to index 0 and reads into the free space. Any index saved
        // into mBuffer is invalid after this, so callers keep offsets relative to mPosition.
        while (mLimit - mPosition < count) {
            if (mEndOfInput || mReader == null) {
                return false;
            }

            if (mPosition > 0) {
                System.arraycopy(mBuffer, mPosition, mBuffer, 0, mLimit - mPosition);
                mLimit -= mPosition;
                mPosition = 0;
            }

            if (mLimit == mBuffer.length) {
                char[] largerBuffer = new char[mBuffer.length * 2];
                System.arraycopy(mBuffer, 0, largerBuffer, 0, mLimit);
                mBuffer = largerBuffer;
            }

            int read = mReader.read(mBuffer, mLimit, mBuffer.length - mLimit);
            if (read == -1) {
                mEndOfInput = true;
            } else {
                mLimit += read;
            }
        }

        return true;
    }

    private int peekChar(int offset) throws IOException {
        // Returns -1 when the input ends before mPosition + offset; it neither moves the position
        // nor counts lines.
        if (mPosition + offset >= mLimit && !ensure(offset + 1)) {
            return -1;
        }

        return mBuffer[mPosition + offset];
    }

    private int readChar() throws IOException {
        // Only readChar, the scanning loops and readAttributeValue count lines. Direct mPosition
        // moves skip only text already known to hold no '\n'.
        int c = peekChar(0);

        if (c != -1) {
            mPosition++;
            if (c == '\n') {
                mLineNumber++;
            }
        }

        return c;
    }

    private boolean lookingAt(String text) throws IOException {
        // Does not consume; false also when the input ends before text.length() chars.
        if (!ensure(text.length())) {
            return false;
        }

        for (int index = 0; index < text.length(); index++) {
            if (mBuffer[mPosition + index] != text.charAt(index)) {
                return false;
            }
        }

        return true;
    }

    private void skip(int count) throws IOException {
        for (int index = 0; index < count; index++) {
            // Goes through readChar so that skipped line ends are still counted.
            readChar();
        }
    }

    private void expect(char expected) throws IOException, XmlPullParserException {
        int c = readChar();

        if (c != expected) {
            throw error(c == -1 ? "Unexpected end of document, expected '" + expected + "'"
                    : "Expected '" + expected + "' but found '" + (char) c + "'");
        }
    }

    private void skipWhitespace() throws IOException {
        int c;
        while ((c = peekChar(0)) == ' ' || c == '\n' || c == '\r' || c == '\t') {
            readChar();
        }
    }

    private static boolean isNameStartChar(int c) {
        // Any char from 0x80 up is accepted, so non-ASCII names are not checked further.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':' || c >= 0x80;
    }

    private static boolean isNameChar(int c) {
        return isNameStartChar(c) || (c >= '0' && c <= '9') || c == '-' || c == '.';
    }

    private String readName() throws IOException, XmlPullParserException {
        int c = peekChar(0);

        if (!isNameStartChar(c)) {
            throw error(c == -1 ? "Unexpected end of document, expected a name" : "Expected a name but found '" + (char) c + "'");
        }

        int length = 1;
        // Lookahead by offset keeps the name in the buffer until it is copied; ensure grows the
        // buffer for a name longer than it.
        while (isNameChar(peekChar(length))) {
            length++;
        }

        String name = new String(mBuffer, mPosition, length);
        mPosition += length;
        return name;
    }

    private XmlPullParserException error(String message) {
        return new XmlPullParserException(message, this, null);
    }

    // endregion

    // region Events

    @Override
    public int getEventType() throws XmlPullParserException {
        return mEventType;
    }

    @Override
    public int next() throws XmlPullParserException, IOException {
        return nextEvent(false);
    }

    /**
     * Like next(), but comments, processing instructions, the document type declaration, CDATA
     * sections and whitespace outside the root element are reported as their own tokens. Entity
     * references are replaced in the text rather than reported as ENTITY_REF.
     */
    @Override
    public int nextToken() throws XmlPullParserException, IOException {
        return nextEvent(true);
    }

    private int nextEvent(boolean reportAllTokens) throws XmlPullParserException, IOException {
        // setInput must have been called; resetState alone leaves no reader.
        if (mReader == null) {
            throw error("No input was set");
        }

        if (mEventType == START_TAG) {
            // Whatever of the start tag was not read yet, including a deferred value, is passed.
            while (mStartTagIncomplete) {
                // A deferred value that nobody read is passed without output. The loop repeats
                // because readRemainingAttributes can stop again at another deferred value.
                if (mBinaryDataPending) {
                    copyAttributeValue(mBinaryDataQuote, null, null);
                    mBinaryDataPending = false;
                }
                readRemainingAttributes();
            }

            // For <part/> this gives START_TAG at depth 1, then END_TAG with the same name at
            // depth 1, and the event after that is at depth 0. mName is kept, so getName works on
            // the END_TAG.
            if (mEmptyElementTag) {
                mEmptyElementTag = false;
                mAttributeCount = 0;
                mText.setLength(0);
                mTextString = null;
                mEventType = END_TAG;
                return mEventType;
            }
        } else if (mEventType == END_TAG) {
            // Lowers the depth of the END_TAG reported last time.
            mDepth--;
        } else if (mEventType == END_DOCUMENT) {
            return mEventType;
        } else if (mEventType == START_DOCUMENT && peekChar(0) == 0xFEFF) {
            // A byte order mark left in the text when the encoding was given.
            mPosition++;
        }

        mName = null;
        mAttributeCount = 0;
        mText.setLength(0);
        mTextString = null;
        boolean haveText = false;
        boolean whitespaceOnly = true;

        while (true) {
            int c = peekChar(0);

            // Pending text is reported first; the next call comes back here with no text and
            // returns END_DOCUMENT.
            if (c == -1) {
                if (haveText) {
                    return textEvent(TEXT, whitespaceOnly);
                }

                // Running out of input with elements still open is an error, not END_DOCUMENT.
                if (mDepth > 0) {
                    throw error("Unexpected end of document, element " + mElementStack[mDepth - 1] + " is not closed");
                }

                mEventType = END_DOCUMENT;
                return mEventType;
            }

            if (c != '<') {
                int start = mText.length();
                boolean textIsWhitespace = readText();

                // Outside the root only whitespace is allowed. next() drops it by cutting mText
                // back, while nextToken() reports it.
                if (mDepth == 0) {
                    if (!textIsWhitespace) {
                        throw error("Text outside the root element");
                    }

                    if (reportAllTokens) {
                        return textEvent(IGNORABLE_WHITESPACE, true);
                    }

                    mText.setLength(start);
                    continue;
                }

                // In next() mode, text, CDATA and the text around skipped comments keep adding to
                // mText, so "a<!--x-->b" gives one TEXT "ab". The result is whitespace only if
                // every piece was.
                whitespaceOnly &= textIsWhitespace;
                haveText = true;

                if (reportAllTokens) {
                    return textEvent(TEXT, whitespaceOnly);
                }

                continue;
            }

            int next = peekChar(1);

            if (next == '!') {
                if (lookingAt("<!--")) {
                    // The comment is not consumed yet, so the next call finds "<!--" again and
                    // reads it then.
                    if (haveText && reportAllTokens) {
                        return textEvent(TEXT, whitespaceOnly);
                    }

                    int start = mText.length();
                    readComment();

                    if (reportAllTokens) {
                        return textEvent(COMMENT, false);
                    }

                    // Removes the comment's content while keeping any text gathered before it.
                    mText.setLength(start);
                } else if (lookingAt("<![CDATA[")) {
                    if (haveText && reportAllTokens) {
                        return textEvent(TEXT, whitespaceOnly);
                    }

                    if (mDepth == 0) {
                        throw error("CDATA section outside the root element");
                    }

                    // The CDATA content stays in mText, which lets next() join it with the
                    // surrounding text.
                    whitespaceOnly &= readCdata();
                    haveText = true;

                    if (reportAllTokens) {
                        return textEvent(CDSECT, whitespaceOnly);
                    }
                } else if (lookingAt("<!DOCTYPE")) {
                    if (haveText && reportAllTokens) {
                        return textEvent(TEXT, whitespaceOnly);
                    }

                    int start = mText.length();
                    readDoctype();

                    if (reportAllTokens) {
                        return textEvent(DOCDECL, false);
                    }

                    mText.setLength(start);
                } else {
                    throw error("Unknown markup '<!'");
                }
            } else if (next == '?') {
                if (haveText && reportAllTokens) {
                    return textEvent(TEXT, whitespaceOnly);
                }

                int start = mText.length();
                boolean isXmlDeclaration = readProcessingInstruction();

                // The XML declaration is never reported, not even by nextToken().
                if (reportAllTokens && !isXmlDeclaration) {
                    return textEvent(PROCESSING_INSTRUCTION, false);
                }

                mText.setLength(start);
            } else {
                // The tag stays unread and is handled on the next call, after the text event.
                if (haveText) {
                    return textEvent(TEXT, whitespaceOnly);
                }

                if (next == '/') {
                    readEndTag();
                } else {
                    readStartTag();
                }

                return mEventType;
            }
        }
    }

    /**
     * mText was just changed, so the cached String is dropped.
     */
    private int textEvent(int eventType, boolean whitespaceOnly) {
        mEventType = eventType;
        mIsWhitespace = whitespaceOnly;
        mTextString = null;
        return mEventType;
    }

    /**
     * Appends character data up to the next '<' to mText. Returns whether it was whitespace only.
     */
    private boolean readText() throws IOException, XmlPullParserException {
        boolean whitespaceOnly = true;

        while (true) {
            // The end of input ends the text without error; nextEvent decides whether that is
            // allowed.
            if (mPosition >= mLimit && !ensure(1)) {
                return whitespaceOnly;
            }

            int start = mPosition;
            int index = start;

            // Scans the buffer directly in chunks and stops at the three chars that need special
            // handling.
            while (index < mLimit) {
                char c = mBuffer[index];

                if (c == '<' || c == '&' || c == '\r') {
                    break;
                }

                if (c == '\n') {
                    mLineNumber++;
                } else if (c != ' ' && c != '\t') {
                    whitespaceOnly = false;
                }

                index++;
            }

            mText.append(mBuffer, start, index - start);
            mPosition = index;

            // The chunk reached the end of the buffer, so the loop refills through ensure and goes
            // on.
            if (index == mLimit) {
                continue;
            }

            char c = mBuffer[index];

            if (c == '<') {
                return whitespaceOnly;
            }

            if (c == '\r') {
                // Line ends are read as a single '\n'.
                mPosition++;
                // Both "\r\n" and a lone '\r' become one '\n' and count as one line.
                if (peekChar(0) == '\n') {
                    mPosition++;
                }
                mLineNumber++;
                mText.append('\n');
            } else {
                // Replacement text is added as it is and is not parsed again, so "&lt;" adds a
                // literal '<' to the text.
                String replacement = readEntity();
                mText.append(replacement);

                for (int i = 0; i < replacement.length(); i++) {
                    char replaced = replacement.charAt(i);
                    if (replaced != ' ' && replaced != '\t' && replaced != '\n' && replaced != '\r') {
                        whitespaceOnly = false;
                    }
                }
            }
        }
    }

    /**
     * Reads "&...;" at the current position and returns its replacement text.
     */
    private String readEntity() throws IOException, XmlPullParserException {
        expect('&');

        int length = 0;
        int c;
        // The name is scanned by lookahead until ';'. More than 33 chars, or a char that cannot be
        // part of a reference, ends it with an error.
        while ((c = peekChar(length)) != ';') {
            if (c == -1 || c == '<' || c == '&' || c == ' ' || c == '"' || c == '\'' || length > 32) {
                throw error("Unterminated entity reference");
            }
            length++;
        }

        String name = new String(mBuffer, mPosition, length);
        // Passes the name and the ';', which cannot contain a line end.
        mPosition += length + 1;

        if (name.startsWith("#")) {
            try {
                // "&#x41;" and "&#65;" both give "A". "&#;" fails in parseInt and a code point
                // above 0x10FFFF fails in toChars; both are IllegalArgumentException and become a
                // parse error.
                int codePoint = (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                // Single surrogate halves, as written for characters outside the BMP by some
                // serializers, are kept so that pairs join up again.
                return new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                throw error("Invalid character reference &" + name + ";");
            }
        }

        switch (name) {
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "amp":
                return "&";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            default:
                // Only names added with defineEntityReplacementText resolve here.
                String replacement = mEntityReplacements.get(name);
                if (replacement == null) {
                    throw error("Unknown entity &" + name + ";");
                }
                return replacement;
        }
    }

    private void readComment() throws IOException, XmlPullParserException {
        // Passes "<!--"; the content goes to mText and the terminator is consumed.
        skip(4);
        readUntil("-->");
    }

    /**
     * Returns whether the section was whitespace only.
     */
    private boolean readCdata() throws IOException, XmlPullParserException {
        // Passes "<![CDATA[", which is 9 chars.
        skip(9);
        int start = mText.length();
        readUntil("]]>");

        for (int index = start; index < mText.length(); index++) {
            char c = mText.charAt(index);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads "<?...?>" and keeps its content in mText. Returns true for the XML declaration.
     */
    private boolean readProcessingInstruction() throws IOException, XmlPullParserException {
        skip(2);
        int start = mText.length();
        readUntil("?>");

        // Up to four chars of the target are taken. "xml" alone, or "xml" followed by whitespace,
        // is the declaration; "xml-stylesheet" is not. The check is case-sensitive.
        String target = mText.substring(start, Math.min(mText.length(), start + 4));
        return target.equals("xml") || (target.startsWith("xml") && Character.isWhitespace(target.charAt(3)));
    }

    /**
     * Appends everything up to the terminator to mText and passes the terminator.
     */
    private void readUntil(String terminator) throws IOException, XmlPullParserException {
        char first = terminator.charAt(0);

        while (true) {
            int c = peekChar(0);

            if (c == -1) {
                throw error("Unexpected end of document, expected " + terminator);
            }

            // lookingAt runs only when the first char matches, which keeps the per-char cost low.
            if (c == first && lookingAt(terminator)) {
                mPosition += terminator.length();
                return;
            }

            mText.append((char) readChar());
        }
    }

    /**
     * Reads "<!DOCTYPE ...>" including an internal subset in brackets and keeps the part after
     * "<!DOCTYPE" in mText.
     */
    private void readDoctype() throws IOException, XmlPullParserException {
        // Passes "<!DOCTYPE". Quotes and brackets are tracked, so in <!DOCTYPE a [<!ENTITY x
        // "y>">]> neither the '>' in quotes nor the one inside the brackets ends the declaration.
        // The final '>' is not kept.
        skip(9);
        int bracketDepth = 0;
        char quote = 0;

        while (true) {
            int c = readChar();

            if (c == -1) {
                throw error("Unexpected end of document in the document type declaration");
            }

            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = (char) c;
            } else if (c == '[') {
                bracketDepth++;
            } else if (c == ']') {
                bracketDepth--;
            } else if (c == '>' && bracketDepth <= 0) {
                return;
            }

            mText.append((char) c);
        }
    }

    private void readStartTag() throws IOException, XmlPullParserException {
        expect('<');
        mName = readName();

        // The stack doubles when full, so nesting depth is limited only by memory.
        if (mDepth == mElementStack.length) {
            String[] largerStack = new String[mElementStack.length * 2];
            System.arraycopy(mElementStack, 0, largerStack, 0, mDepth);
            mElementStack = largerStack;
        }

        // The element is pushed before its attributes are read, so getDepth already counts it on
        // START_TAG.
        mElementStack[mDepth++] = mName;
        mAttributeCount = 0;
        mEmptyElementTag = false;
        mStartTagIncomplete = true;
        // A deferred value from an earlier tag cannot carry over to this one.
        mBinaryDataPending = false;
        mEventType = START_TAG;

        readRemainingAttributes();
    }

    /**
     * Reads attributes up to the end of the start tag, or up to the value of a binary data
     * attribute that is deferred.
     */
    private void readRemainingAttributes() throws IOException, XmlPullParserException {
        // Returns at the end of the tag or at a deferred value. Only in the latter case does
        // mStartTagIncomplete stay true.
        while (mStartTagIncomplete) {
            skipWhitespace();
            int c = peekChar(0);

            if (c == -1) {
                throw error("Unexpected end of document in the start tag of " + mName);
            }

            if (c == '/') {
                readChar();
                expect('>');
                mEmptyElementTag = true;
                mStartTagIncomplete = false;
                return;
            }

            if (c == '>') {
                readChar();
                mStartTagIncomplete = false;
                return;
            }

            String attributeName = readName();
            skipWhitespace();
            expect('=');
            skipWhitespace();
            int quote = readChar();

            if (quote != '"' && quote != '\'') {
                throw error("Expected a quoted value for attribute " + attributeName);
            }

            boolean isBinaryData = BINARY_DATA_ATTRIBUTE.equals(attributeName)
                    && BINARY_DATA_ELEMENT.equalsIgnoreCase(mName);

            // The ignored value is passed without output and without an attribute entry, so
            // getAttributeCount does not count it.
            if (isBinaryData && mIgnoreBinaryData) {
                copyAttributeValue((char) quote, null, null);
            } else if (isBinaryData && mDeferBinaryData) {
                // The empty placeholder keeps the attribute listed in its place, so index-based
                // access sees the same order as in the file.
                addAttribute(attributeName, "");
                mBinaryDataPending = true;
                mBinaryDataQuote = (char) quote;
                return;
            } else {
                addAttribute(attributeName, readAttributeValue((char) quote));
            }
        }
    }

    private void addAttribute(String name, String value) {
        // Both arrays double together. Duplicate names are both kept, and lookup by name finds the
        // first one.
        if (mAttributeCount == mAttributeNames.length) {
            String[] largerNames = new String[mAttributeCount * 2];
            String[] largerValues = new String[mAttributeCount * 2];
            System.arraycopy(mAttributeNames, 0, largerNames, 0, mAttributeCount);
            System.arraycopy(mAttributeValues, 0, largerValues, 0, mAttributeCount);
            mAttributeNames = largerNames;
            mAttributeValues = largerValues;
        }

        mAttributeNames[mAttributeCount] = name;
        mAttributeValues[mAttributeCount] = value;
        mAttributeCount++;
    }

    private String readAttributeValue(char quote) throws IOException, XmlPullParserException {
        mValueBuilder.setLength(0);

        while (true) {
            if (mPosition >= mLimit && !ensure(1)) {
                throw error("Unexpected end of document in an attribute value");
            }

            int start = mPosition;
            int index = start;

            while (index < mLimit) {
                char c = mBuffer[index];
                // Stops at the quote, at markup chars, and at the literal whitespace that is
                // turned into spaces below.
                if (c == quote || c == '&' || c == '<' || c == '\n' || c == '\r' || c == '\t') {
                    break;
                }
                index++;
            }

            mValueBuilder.append(mBuffer, start, index - start);
            mPosition = index;

            if (index == mLimit) {
                continue;
            }

            char c = mBuffer[index];

            if (c == quote) {
                mPosition++;
                String value = mValueBuilder.toString();
                mValueBuilder.setLength(0);
                return value;
            }

            if (c == '<') {
                throw error("'<' in an attribute value");
            }

            if (c == '&') {
                // Whitespace from a reference is not turned into a space, so "&#10;" keeps a real
                // line end.
                mValueBuilder.append(readEntity());
            } else {
                // Literal tabs and line ends in attribute values are read as spaces; "\r\n" is
                // one line end.
                readChar();
                if (c == '\r' && peekChar(0) == '\n') {
                    readChar();
                } else if (c == '\r') {
                    // The line is counted here only for a lone '\r'. For '\n', and for the '\n' of
                    // "\r\n", readChar has already counted it.
                    mLineNumber++;
                }
                mValueBuilder.append(' ');
            }
        }
    }

    /**
     * Reads an attribute value up to its closing quote, writing it to the stream (as bytes) or
     * the writer, or to neither to skip it.
     */
    private void copyAttributeValue(char quote, OutputStream outputStream, Writer writer)
            throws IOException, XmlPullParserException {
        // Unlike readAttributeValue, literal tabs and line ends are not turned into spaces. With
        // both targets null the value is only passed over.
        while (true) {
            if (mPosition >= mLimit && !ensure(1)) {
                throw error("Unexpected end of document in an attribute value");
            }

            int start = mPosition;
            int index = start;

            while (index < mLimit) {
                char c = mBuffer[index];
                if (c == quote || c == '&' || c == '<') {
                    break;
                }
                // Chars are passed by index rather than by readChar, so line ends are counted
                // here.
                if (c == '\n') {
                    mLineNumber++;
                }
                index++;
            }

            // Literal whitespace is passed on as it is: base64 decoders skip it.
            if (outputStream != null) {
                // Takes an end index, not a length, matching the loop in writeBytes.
                writeBytes(mBuffer, start, index, outputStream);
            } else if (writer != null) {
                writer.write(mBuffer, start, index - start);
            }
            mPosition = index;

            if (index == mLimit) {
                continue;
            }

            char c = mBuffer[index];

            if (c == quote) {
                mPosition++;
                return;
            }

            if (c == '<') {
                throw error("'<' in an attribute value");
            }

            // A reference's replacement goes to the same target as the literal text, so "&#10;" in
            // the value arrives as a line end.
            String replacement = readEntity();
            if (outputStream != null) {
                writeBytes(replacement, 0, replacement.length(), outputStream);
            } else if (writer != null) {
                writer.write(replacement);
            }
        }
    }

    private void writeBytes(char[] chars, int start, int end, OutputStream outputStream) throws IOException {
        writeBytes(new CharArraySequence(chars), start, end, outputStream);
    }

    /**
     * Writes characters as bytes: ASCII as it is, anything else UTF-8 encoded.
     */
    private void writeBytes(CharSequence chars, int start, int end, OutputStream outputStream) throws IOException {
        if (mByteBuffer == null) {
            mByteBuffer = new byte[BUFFER_SIZE];
        }

        int count = 0;

        for (int index = start; index < end; index++) {
            // The buffer is flushed while at least 4 bytes are still free, which is enough for one
            // char: the encoding of a single char is at most three bytes.
            if (count > mByteBuffer.length - 4) {
                outputStream.write(mByteBuffer, 0, count);
                count = 0;
            }

            char c = chars.charAt(index);

            if (c < 0x80) {
                mByteBuffer[count++] = (byte) c;
            } else {
                // For example, 'é' takes two bytes here.
                byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                System.arraycopy(encoded, 0, mByteBuffer, count, encoded.length);
                count += encoded.length;
            }
        }

        if (count > 0) {
            outputStream.write(mByteBuffer, 0, count);
        }
    }

    /**
     * Lets the same writing code take a char array and a String.
     */
    private static final class CharArraySequence implements CharSequence {
        /**
         * Wraps the array without copying. length() is the whole array, but writeBytes reads only
         * between its start and end.
         */
        final char[] mChars;

        CharArraySequence(char[] chars) {
            mChars = chars;
        }

        @Override
        public int length() {
            return mChars.length;
        }

        @Override
        public char charAt(int index) {
            return mChars[index];
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new String(mChars, start, end - start);
        }

        @Override
        public String toString() {
            return new String(mChars);
        }
    }

    private void readEndTag() throws IOException, XmlPullParserException {
        expect('<');
        expect('/');
        // Whitespace is allowed before '>'. The name must equal the innermost open element
        // exactly, including case.
        String name = readName();
        skipWhitespace();
        expect('>');

        if (mDepth == 0) {
            throw error("Unexpected end tag </" + name + ">");
        }

        if (!name.equals(mElementStack[mDepth - 1])) {
            throw error("Expected </" + mElementStack[mDepth - 1] + "> but found </" + name + ">");
        }

        // The depth is lowered on the next call, not here.
        mName = name;
        mEventType = END_TAG;
    }

    @Override
    public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
        // A null namespace or name matches anything; the type must always match.
        if (type != mEventType
                || (namespace != null && !namespace.equals(getNamespace()))
                || (name != null && !name.equals(getName()))) {
            throw error("Expected " + TYPES[type] + (name != null ? " " + name : "")
                    + " but found " + TYPES[mEventType] + (getName() != null ? " " + getName() : ""));
        }
    }

    @Override
    public String nextText() throws XmlPullParserException, IOException {
        if (mEventType != START_TAG) {
            throw error("nextText() must be called on a start tag");
        }

        // Because next() joins text and CDATA, <a>hi<![CDATA[!]]></a> returns "hi!" with END_TAG a
        // current. <a/> and <a></a> return "". A child element raises an error.
        int eventType = next();

        if (eventType == TEXT) {
            String result = getText();
            if (next() != END_TAG) {
                throw error("Expected the end tag after the text of " + mName);
            }
            return result;
        }

        if (eventType == END_TAG) {
            return "";
        }

        throw error("Expected text or an end tag");
    }

    @Override
    public int nextTag() throws XmlPullParserException, IOException {
        int eventType = next();

        // Only one whitespace TEXT is skipped, which is enough because next() already joins text
        // and drops comments.
        if (eventType == TEXT && isWhitespace()) {
            eventType = next();
        }

        if (eventType != START_TAG && eventType != END_TAG) {
            throw error("Expected a start or end tag");
        }

        return eventType;
    }

    // endregion

    // region Current event

    @Override
    public int getDepth() {
        return mDepth;
    }

    @Override
    public String getPositionDescription() {
        StringBuilder description = new StringBuilder(mEventType < TYPES.length ? TYPES[mEventType] : "?");

        if ((mEventType == START_TAG || mEventType == END_TAG) && mName != null) {
            description.append(' ').append(mName);
        }

        description.append(" @line ").append(mLineNumber);
        return description.toString();
    }

    @Override
    public int getLineNumber() {
        return mLineNumber;
    }

    /**
     * Columns are not counted.
     */
    @Override
    public int getColumnNumber() {
        // -1 is the XmlPullParser value for an unknown column.
        return -1;
    }

    @Override
    public boolean isWhitespace() throws XmlPullParserException {
        if (mEventType != TEXT && mEventType != IGNORABLE_WHITESPACE && mEventType != CDSECT) {
            throw error("isWhitespace() is only valid for text");
        }

        return mIsWhitespace;
    }

    @Override
    public String getText() {
        // Null for tag and document events. For the others the String is built once per event and
        // cached.
        if (mEventType == START_DOCUMENT || mEventType == END_DOCUMENT
                || mEventType == START_TAG || mEventType == END_TAG) {
            return null;
        }

        if (mTextString == null) {
            mTextString = mText.toString();
        }

        return mTextString;
    }

    @Override
    public char[] getTextCharacters(int[] holderForStartAndLength) {
        // The chars are a fresh copy of the text, so changes to the array do not reach the parser.
        String text = getText();

        if (text == null) {
            holderForStartAndLength[0] = -1;
            holderForStartAndLength[1] = -1;
            return null;
        }

        holderForStartAndLength[0] = 0;
        holderForStartAndLength[1] = text.length();
        return text.toCharArray();
    }

    @Override
    public String getNamespace() {
        // NO_NAMESPACE for tags and null otherwise, since namespaces are never processed.
        return (mEventType == START_TAG || mEventType == END_TAG) ? NO_NAMESPACE : null;
    }

    @Override
    public String getName() {
        return (mEventType == START_TAG || mEventType == END_TAG) ? mName : null;
    }

    @Override
    public String getPrefix() {
        return null;
    }

    /**
     * Known only once the whole start tag is read; false while a deferred value is unread.
     */
    @Override
    public boolean isEmptyElementTag() throws XmlPullParserException {
        if (mEventType != START_TAG) {
            throw error("isEmptyElementTag() is only valid for a start tag");
        }

        return mEmptyElementTag;
    }

    @Override
    public int getAttributeCount() {
        // -1 outside a start tag. A deferred "data" attribute is counted with its empty
        // placeholder.
        return mEventType == START_TAG ? mAttributeCount : -1;
    }

    @Override
    public String getAttributeNamespace(int index) {
        checkAttributeIndex(index);
        return NO_NAMESPACE;
    }

    @Override
    public String getAttributeName(int index) {
        checkAttributeIndex(index);
        return mAttributeNames[index];
    }

    @Override
    public String getAttributePrefix(int index) {
        checkAttributeIndex(index);
        return null;
    }

    @Override
    public String getAttributeType(int index) {
        checkAttributeIndex(index);
        return "CDATA";
    }

    @Override
    public boolean isAttributeDefault(int index) {
        checkAttributeIndex(index);
        return false;
    }

    @Override
    public String getAttributeValue(int index) {
        checkAttributeIndex(index);
        return mAttributeValues[index];
    }

    /**
     * Attributes have no namespace here, so a null or empty namespace matches them; null when the
     * current start tag has no such attribute.
     */
    @Override
    public String getAttributeValue(String namespace, String name) {
        // A linear search over the current tag only. A non-empty namespace never matches.
        if (mEventType != START_TAG || (namespace != null && !namespace.isEmpty())) {
            return null;
        }

        for (int index = 0; index < mAttributeCount; index++) {
            if (mAttributeNames[index].equals(name)) {
                return mAttributeValues[index];
            }
        }

        return null;
    }

    /**
     * Value of the current start tag's attribute with this name, or null.
     */
    public String getAttributeValue(String name) {
        return getAttributeValue(null, name);
    }

    /**
     * Index access is valid only on START_TAG and below mAttributeCount; anything else throws.
     */
    private void checkAttributeIndex(int index) {
        if (mEventType != START_TAG || index < 0 || index >= mAttributeCount) {
            throw new IndexOutOfBoundsException("No attribute " + index);
        }
    }

    // endregion

    // region Features, properties and namespaces

    /**
     * Only switching features off is accepted: namespaces, validation and document type
     * processing are not supported.
     */
    @Override
    public void setFeature(String name, boolean state) throws XmlPullParserException {
        if (name == null) {
            throw new IllegalArgumentException("The feature name must not be null");
        }

        // Turning a feature off is accepted silently, because every feature is already off.
        if (state) {
            throw error("Unsupported feature " + name);
        }
    }

    @Override
    public boolean getFeature(String name) {
        if (name == null) {
            throw new IllegalArgumentException("The feature name must not be null");
        }

        // Every feature reports false.
        return false;
    }

    @Override
    public void setProperty(String name, Object value) throws XmlPullParserException {
        // Every property is refused, including null values.
        throw error("Unsupported property " + name);
    }

    @Override
    public Object getProperty(String name) {
        // No properties exist, so every name gives null.
        return null;
    }

    @Override
    public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
        // Requires setInput first. The definition also holds for inputs set later, because
        // resetState keeps the map.
        if (mReader == null) {
            throw error("Entities can only be defined after setInput()");
        }

        mEntityReplacements.put(entityName, replacementText);
    }

    @Override
    public int getNamespaceCount(int depth) throws XmlPullParserException {
        // No namespace declarations are recorded at any depth.
        return 0;
    }

    @Override
    public String getNamespacePrefix(int position) throws XmlPullParserException {
        throw new IndexOutOfBoundsException("No namespace " + position);
    }

    @Override
    public String getNamespaceUri(int position) throws XmlPullParserException {
        throw new IndexOutOfBoundsException("No namespace " + position);
    }

    @Override
    public String getNamespace(String prefix) {
        // Only the two prefixes that XML binds by itself resolve; any other prefix is null.
        if ("xml".equals(prefix)) {
            return "http://www.w3.org/XML/1998/namespace";
        }

        if ("xmlns".equals(prefix)) {
            return "http://www.w3.org/2000/xmlns/";
        }

        return null;
    }

    // endregion

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getPositionDescription().toLowerCase(Locale.US);
    }
}
