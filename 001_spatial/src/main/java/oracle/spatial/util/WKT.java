/*
 * Converts 2D geometries to and from Well-Known Text. The write hooks emit type keywords,
 * parentheses, separators and plain decimal numbers through DataOutputStream.writeBytes, and they
 * drop the byte order and the list counts. To read, getWKInputStream builds a WKTInputStream that
 * tokenizes the text and first runs a separate pre-pass to count the elements of every
 * parenthesised list at each nesting level. With those counts, readStartList(ByteOrder) can report
 * a count even though WKT stores none. Each read method consumes exactly one expected token (word,
 * '(' , number, ',' , ')' or end of text) and throws a RuntimeException on any other.
 */
package oracle.spatial.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

/** This class decodes and encodes Well-Known Text (WKT) 2D OGC geometry data.
 * <p>
 * For method usage, see {@link WKBasis}.
 */
public class WKT extends WKBasis implements WKAdapter {
    /** The byte order is not written in WKT, so nothing is written here. */
    protected void writeByteOrder(DataOutputStream output) throws GeometryExceptionWithContext { }

    /**
     * Writes one byte per char and keeps only its low 8 bits, so only ASCII text comes out
     * unchanged; an IOException becomes a GeometryExceptionWithContext carrying that exception's
     * text.
     */
    protected void write(DataOutputStream output, String string) throws GeometryExceptionWithContext {
        try {
            output.writeBytes(string);
        } catch (IOException ioe) {
            throw new GeometryExceptionWithContext(null, "IOException: " + ioe.toString(), null);
        }
    }

    /**
     * The item count is not written, because WKT lists are bounded only by parentheses; the reader
     * gets counts back from readListLengths.
     */
    protected void writeBeginningOfList(ByteOrder byteOrder, DataOutputStream output, int numItems) throws GeometryExceptionWithContext {
        write(output, "(");
    }

    protected void writeBeginningOfList(DataOutputStream output) throws GeometryExceptionWithContext {
        write(output, "(");
    }

    protected void writeGeometrySeparator(DataOutputStream output) throws GeometryExceptionWithContext {
        write(output, ", ");
    }

    protected void writeCoordPairSeparator(DataOutputStream output) throws GeometryExceptionWithContext {
        write(output, ", ");
    }

    protected void writeXYSeparator(DataOutputStream output) throws GeometryExceptionWithContext {
        write(output, " ");
    }

    protected void writeEndOfList(DataOutputStream output) throws GeometryExceptionWithContext {
        write(output, ")");
    }

    /**
     * Writes the value as a decimal integer followed by a space, so 1 becomes "1 ".
     */
    protected void writeByte(DataOutputStream output, int newByte) throws GeometryExceptionWithContext {
        write(output, newByte + " ");
    }

    protected void writeDouble(ByteOrder byteOrder, DataOutputStream output, double value) throws GeometryExceptionWithContext {
        // Doubles are written in plain decimal form (1.0, 12345678, 0.0001), without exponent,
        // which the tokenizer would read as a number followed by a word.
        write(output, java.math.BigDecimal.valueOf(value).toPlainString());
    }

    /**
     * Writes the keyword plus a space. Codes 1, 2, 3, 1000001 and 1000003 get no keyword when
     * dimensionFlag is 4, 5, 6, 1000004 or 1000005 respectively, so a point written with flag 4
     * appears only as its coordinate list. Any other code throws.
     */
    protected void writeLabel(DataOutputStream output, int typeLabel, int dimensionFlag, ByteOrder unused) throws GeometryExceptionWithContext {
        switch (typeLabel) {
        case 1: if (dimensionFlag != 4) write(output, "POINT ");
            break;
        case 2: if (dimensionFlag != 5) write(output, "LINESTRING ");
            break;
        case 3: if (dimensionFlag != 6) write(output, "POLYGON ");
            break;
        case 4: write(output, "MULTIPOINT ");
            break;
        case 5: write(output, "MULTILINESTRING ");
            break;
        case 6: write(output, "MULTIPOLYGON ");
            break;
        case 7: write(output, "GEOMETRYCOLLECTION ");
            break;
        case 1000001:
            if (dimensionFlag != 1000004) write(output, "CIRCULARSTRING ");
            break;
        case 1000002:
            write(output, "COMPOUNDCURVE ");
            break;
        case 1000003:
            if (dimensionFlag != 1000005) write(output, "CURVEPOLYGON ");
            break;
        case 1000004:
            write(output, "MULTICURVE ");
            break;
        case 1000005:
            write(output, "MULTISURFACE ");
            break;
        default: throw new RuntimeException();
        }
    }

    /**
     * Each call makes a new stream with its own tokenizers and count queues, so streams share no
     * state.
     */
    protected WKInputStream getWKInputStream(byte[] bytes) {
        return new WKTInputStream(bytes);
    }

    /**
     * Pulls tokens in the order the caller asks for them. Because WKT lists carry no counts, the
     * counts are computed up front per nesting level and handed out as each list is opened.
     */
    protected class WKTInputStream implements WKInputStream {
        /**
         * Advanced by every read method; the pre-pass uses a second tokenizer, so this one still
         * starts at the beginning of the text.
         */
        protected final StreamTokenizer m_tokenizer;
        /**
         * Three queues, one per nesting level, each holding that level's list element counts in
         * text order; opening a list removes the head.
         */
        protected final Vector[] m_listLengths;
        /**
         * Level of the next list to open: raised by both readStartList methods and lowered by
         * readEndList.
         */
        protected int m_currentParanLevel;

        public WKTInputStream(byte[] wkt) {
            // Bytes are decoded with the platform default charset.
            m_tokenizer = tokenizeWKT(new String(wkt));
            // A second tokenizer over the same text is read to its end here, leaving m_tokenizer
            // untouched.
            m_listLengths = readListLengths(tokenizeWKT(new String(wkt)));
            m_currentParanLevel = 0;
        }

        public double readDouble(ByteOrder byteOrder) {
            try {
                // Any non-number token or tokenizer failure prints a stack trace and throws a
                // RuntimeException with no message.
                if (m_tokenizer.nextToken() != StreamTokenizer.TT_NUMBER)
                    throw new RuntimeException(m_tokenizer.ttype + "");
                return m_tokenizer.nval;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException();
            }
        }

        /**
         * For typeLabel 4, 5 and 6 the member type is implied, as writeLabel omits it, so 1, 2 or
         * 3 is returned without consuming a token. For 1000002 and 1000003 the next token decides.
         * Any other typeLabel requires a keyword.
         */
        public int readLabel(ByteOrder byteOrder, int typeLabel) {
            switch (typeLabel) {
            case 4: return 1;
            case 5: return 2;
            case 6: return 3;
            case 1000002:
            case 1000003:
                try {
                    switch (m_tokenizer.nextToken()) {
                    // The '(' is pushed back so the following readStartList still finds it; the
                    // member is an unlabeled linestring.
                    case '(': m_tokenizer.pushBack();
                        return 2;
                    default:
                        // A non-word token leaves sval null and equalsIgnoreCase throws; the catch
                        // reports that, like an unknown word, as a RuntimeException holding the
                        // token type.
                        String curveType = m_tokenizer.sval;
                        if (curveType.equalsIgnoreCase("CIRCULARSTRING"))
                            return 1000001;
                        else if (curveType.equalsIgnoreCase("COMPOUNDCURVE"))
                            return 1000002;
                        else throw new RuntimeException();
                    }
                } catch(Exception e) {
                    throw new RuntimeException(m_tokenizer.ttype + " ");
                }
            default:
                try {
                    // Example: for "LINESTRING (1 2, 3 4)" this reads the word linestring and
                    // returns 2.
                    if (m_tokenizer.nextToken() != StreamTokenizer.TT_WORD) throw new RuntimeException();
                } catch(Exception e) {
                    throw new RuntimeException(m_tokenizer.ttype + " ");
                }
                String word = m_tokenizer.sval;
                if (word.equalsIgnoreCase("POINT")) return 1;
                else if (word.equalsIgnoreCase("LINESTRING")) return 2;
                else if (word.equalsIgnoreCase("CIRCULARSTRING")) return 1000001;
                else if (word.equalsIgnoreCase("COMPOUNDCURVE")) return 1000002;
                else if (word.equalsIgnoreCase("POLYGON")) return 3;
                else if (word.equalsIgnoreCase("CURVEPOLYGON")) return 1000003;
                else if (word.equalsIgnoreCase("MULTIPOINT")) return 4;
                else if (word.equalsIgnoreCase("MULTICURVE")) return 1000004;
                else if (word.equalsIgnoreCase("MULTILINESTRING")) return 5;
                else if (word.equalsIgnoreCase("MULTISURFACE")) return 1000005;
                else if (word.equalsIgnoreCase("MULTIPOLYGON")) return 6;
                else if (word.equalsIgnoreCase("GEOMETRYCOLLECTION")) return 7;
                else throw new RuntimeException();
            }
        }

        public void readStartList() {
            try {
                // Removes the precomputed count even though it is unused, so the queue stays
                // aligned with the lists at this level.
                if (m_tokenizer.nextToken() == '(')
                    m_listLengths[m_currentParanLevel++].remove(0);
                else throw new RuntimeException(m_tokenizer.ttype + "");
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException();
            }
        }

        public int readStartList(ByteOrder byteOrder) throws RuntimeException {
            StringWriter stringWriter = new StringWriter();
            PrintWriter sw = new PrintWriter(stringWriter);
            try {
                if (m_tokenizer.nextToken() == '(') {
                    // Example: for "MULTIPOINT ((1 2), (3 4))" the first call returns 2 and the
                    // next two return 1.
                    return (Integer) m_listLengths[m_currentParanLevel++].remove(0);
                }
                else throw new RuntimeException("Opening parentheses missing " + m_tokenizer.ttype);
            } catch(Exception e) {
                // The printed stack trace becomes the message of the thrown exception.
                e.printStackTrace(sw);
                throw new RuntimeException(stringWriter.toString());
            } finally {
                // Runs on success too; closing a StringWriter has no effect, but its close
                // declares IOException.
                sw.close();
                try {
                    stringWriter.close();
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    throw new RuntimeException(ioe.getMessage());
                }
            }
        }

        /** Find the number of elements in each of the lists.
         * A list is a representation of a Polygon, Linestring, or MultiXXX, containing (x,y) pairs.
         *
         * @param tokenizer of the data stream.
         * @return a list with the number of elements in each list.
         */
        protected Vector[] readListLengths(StreamTokenizer tokenizer) {
            // Only three levels exist; deeper nesting indexes out of range, and the catch turns
            // that into a RuntimeException.
            Vector[] lengths = new Vector[3];
            for (int i = 0; i < lengths.length; i++)
                lengths[i] = new Vector();

            try {
                // A level's count is set to 1 when its list opens and gains one per comma, so even
                // an empty "()" counts 1.
                int[] currentLengths = {0, 0, 0};
                int currentLevel = 0;
                // Skips the leading geometry keyword.
                tokenizer.nextToken();

                int token;
                do {
                    token = tokenizer.nextToken();
                    // End of text while a list is still open means unbalanced parentheses.
                    if ((token == StreamTokenizer.TT_EOF) && (currentLevel != 0))
                        throw new RuntimeException("Missing opening or closing parenthesis");
                    switch (token) {
                    case '(':
                        currentLengths[currentLevel] = 1;
                        currentLevel++;
                        break;
                    case ')':
                        currentLevel--;
                        // Counts are queued as lists close. Lists at one level never nest in each
                        // other, so close order matches the open order in which readStartList
                        // consumes them. Tracing "MULTIPOINT ((1 2), (3 4))" gives lengths[0] =
                        // [2] and lengths[1] = [1, 1].
                        lengths[currentLevel].add(new Integer(currentLengths[currentLevel]));
                        break;
                    case ',':
                        // A comma belongs to the innermost open list, one below currentLevel.
                        currentLengths[currentLevel - 1]++;
                        break;
                    }
                } while (currentLevel > 0);
                return lengths;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException();
            }
        }
    
        public void readEndList() {
            // The level drops before the token is checked, so it is lowered even when ')' is
            // missing.
            m_currentParanLevel--;
            try {
                if (m_tokenizer.nextToken() != ')')
                    throw new RuntimeException();
            } catch (Exception e) {
                throw new RuntimeException(m_tokenizer.ttype + "");
            }
        }
    
        public void readSeparator() {
            try {
                // Separates items in a list; the space between x and y needs no call because
                // whitespace is skipped.
                if (m_tokenizer.nextToken() != ',')
                    throw new RuntimeException();
            } catch (Exception e) {
                throw new RuntimeException(m_tokenizer.ttype + "");
            }
        }

        public void readEnd() {
            try {
                // Any token left after the geometry, or a tokenizer failure, gives "text after the
                // geometry".
                if (m_tokenizer.nextToken() != StreamTokenizer.TT_EOF)
                    throw new RuntimeException();
            } catch (Exception e) {
                throw new RuntimeException("text after the geometry");
            }
        }

        /**
         * WKT has no byte order; the fixed value only satisfies the interface, and this reader
         * ignores every byteOrder argument.
         */
        public ByteOrder readByteOrder() throws GeometryExceptionWithContext { return ByteOrder.BIG_ENDIAN; }

        /** Break up the input into tokens: numbers are parsed,
         * words are lowercased, line ends and comments are not special.
         *
         * @param text containing WKT.
         * @return a tokenizer over the text.
         */
        protected StreamTokenizer tokenizeWKT(String text) {
            StringReader stringReader = new StringReader(text);
            StreamTokenizer tokenizer = new StreamTokenizer(stringReader);

            tokenizer.eolIsSignificant(false);
            // Keywords arrive lowercased, and readLabel compares them ignoring case either way.
            tokenizer.lowerCaseMode(true);
            // Digits, '.' and '-' start number tokens, while '(' , ')' and ',' are ordinary
            // characters returned as their own char codes, which the read methods compare against.
            tokenizer.parseNumbers();
            tokenizer.slashSlashComments(false);
            tokenizer.slashStarComments(false);

            return tokenizer;
        }

    }

}
