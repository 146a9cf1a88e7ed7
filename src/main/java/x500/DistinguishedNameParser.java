/*
 * Looks up one attribute value in an X.500 distinguished name rendered in RFC 2253 form. getValue
 * resets the parser state and copies the name into a char array. It then alternates parseKeyword
 * with one value parser, chosen by the value's first character: quoted, hex after '#', or
 * unquoted. This repeats until an attribute type matches, ignoring case. The value parsers decode
 * escapes in place, writing into the same array behind the cursor, and they share the position
 * fields. Malformed input raises IllegalStateException.
 */
package x500;

import javax.security.auth.x500.X500Principal;

final class DistinguishedNameParser {
   /**
    * beginPos and endPos bound the token being written, cursor is the next char to read, and mark
    * records where a run of spaces began.
    */
   private int beginPos;
   private int endPos;
   private int cursor;
   private final String name;
   private char[] chars;
   private final int length;
   private int mark;

   public DistinguishedNameParser(X500Principal principal) {
      // The RFC2253 format gives the comma separators and backslash escapes these parsers expect.
      this.name = principal.getName("RFC2253");
      this.length = this.name.length();
   }

   private String parseUnquotedValue() {
      // Output overwrites the input from beginPos; endPos stays at or behind cursor because each
      // escape consumes at least as many chars as it writes.
      this.endPos = this.beginPos = this.cursor;

      while (true) {
         int position = this.cursor;
         if (position >= this.length) {
            return new String(this.chars, this.beginPos, this.endPos - this.beginPos);
         }

         char[] chars = this.chars;
         char ch = chars[position];
         if (ch != ' ') {
            if (ch != ';') {
               if (ch == '\\') {
                  // readEscapedChar leaves cursor on the last char it consumed, hence the extra
                  // increment.
                  chars[this.endPos++] = this.readEscapedChar();
                  this.cursor++;
                  continue;
               }

               // An unescaped '+' or ',' ends the value, as does ';' above.
               if (ch != '+' && ch != ',') {
                  chars[this.endPos++] = ch;
                  this.cursor = position + 1;
                  continue;
               }
            }

            return new String(chars, this.beginPos, this.endPos - this.beginPos);
         }

         // remember where the spaces start so trailing ones can be dropped
         int end = this.endPos;
         this.mark = end;
         this.cursor = position + 1;
         this.endPos = end + 1;
         chars[end] = ' ';

         // Spaces are copied in case the value continues. "a b" thus keeps its inner space, while
         // for "ab  ," the value ends at the comma and mark cuts the result back to "ab".
         while (this.cursor < this.length && this.chars[this.cursor] == ' ') {
            this.chars[this.endPos++] = ' ';
            this.cursor++;
         }

         if (this.cursor == this.length || this.chars[this.cursor] == ',' || this.chars[this.cursor] == '+'
               || this.chars[this.cursor] == ';') {
            return new String(this.chars, this.beginPos, this.mark - this.beginPos);
         }
      }
   }

   /**
    * Converts the two hex digits at position and position+1 into a value from 0 to 255 without
    * moving cursor, accepting either case. For example, 'c','3' gives 12*16+3 = 195.
    */
   private int readHexPair(int position) {
      int next = position + 1;
      if (next >= this.length) {
         throw new IllegalStateException("Malformed DN: " + this.name);
      }

      char[] chars = this.chars;
      int high = chars[position];
      if (high >= '0' && high <= '9') {
         // Subtracting 48, 87 or 55 maps '0'-'9', 'a'-'f' and 'A'-'F' onto 0 to 15.
         high -= 48;
      } else if (high >= 'a' && high <= 'f') {
         high -= 87;
      } else {
         if (high < 'A' || high > 'F') {
            throw new IllegalStateException("Malformed DN: " + this.name);
         }

         high -= 55;
      }

      int low = chars[next];
      if (low >= '0' && low <= '9') {
         low -= 48;
      } else if (low >= 'a' && low <= 'f') {
         low -= 87;
      } else {
         if (low < 'A' || low > 'F') {
            throw new IllegalStateException("Malformed DN: " + this.name);
         }

         low -= 55;
      }

      return (high << 4) + low;
   }

   private char readEscapedChar() {
      // cursor moves onto the char after the backslash; a hex escape then advances it to its last
      // digit.
      int position = this.cursor + 1;
      this.cursor = position;
      if (position == this.length) {
         throw new IllegalStateException("Unexpected end of DN: " + this.name);
      }

      char ch = this.chars[position];
      // Each character listed here and in the switch is returned as itself.
      if (ch != ' ' && ch != '%' && ch != '\\' && ch != '_' && ch != '"' && ch != '#') {
         switch (ch) {
            case '*':
            case '+':
            case ',':
            case ';':
            case '<':
            case '=':
            case '>':
               break;
            default:
               // not a special character, so it starts a hex-encoded UTF-8 sequence
               ch = this.readUtf8Char();
               break;
         }
      }

      return ch;
   }

   private char readUtf8Char() {
      // Decodes one UTF-8 code point from backslash hex escapes. A lead byte C3 followed by \A9
      // gives (3<<6)+(0xA9&0x3f) = 192+41 = 233.
      int first = this.readHexPair(this.cursor);
      this.cursor++;
      if (first < 128) {
         return (char) first;
      }

      // Lead bytes 192-223, 224-239 and 240-247 announce one, two and three continuation bytes;
      // any other byte of 128 or more yields '?'.
      if (first >= 192 && first <= 247) {
         int result;
         int followingCount;
         if (first <= 223) {
            result = first & 0x1f;
            followingCount = 1;
         } else if (first <= 239) {
            result = first & 0xf;
            followingCount = 2;
         } else {
            result = first & 7;
            followingCount = 3;
         }

         for (int index = 0; index < followingCount; index++) {
            int position = this.cursor + 1;
            this.cursor = position;
            // Each continuation byte must be its own backslash escape with top bits 10; otherwise
            // the result is '?'.
            if (position == this.length || this.chars[position] != '\\') {
               return '?';
            }

            position++;
            this.cursor = position;
            int next = this.readHexPair(position);
            this.cursor++;
            if ((next & 0xc0) != 128) {
               return '?';
            }

            result = (result << 6) + (next & 0x3f);
         }

         return (char) result;
      }

      return '?';
   }

   /**
    * Handles a '#' followed by hex digits and returns the raw text, '#' included, with uppercase
    * digits lowered in place.
    */
   private String parseHexValue() {
      if (this.cursor + 4 >= this.length) {
         throw new IllegalStateException("Unexpected end of DN: " + this.name);
      }

      this.beginPos = this.cursor;

      while (true) {
         this.cursor++;
         if (this.cursor != this.length) {
            char ch = this.chars[this.cursor];
            if (ch != '+' && ch != ',' && ch != ';') {
               if (ch == ' ') {
                  // A space ends the hex string, and the spaces after it are skipped so cursor
                  // lands on the separator or the end.
                  this.endPos = this.cursor;
                  do {
                     this.cursor++;
                  } while (this.cursor < this.length && this.chars[this.cursor] == ' ');
                  break;
               }

               if (ch >= 'A' && ch <= 'F') {
                  // Adding 32 lowers A-F, so "#0A0B" comes back as "#0a0b".
                  this.chars[this.cursor] = (char) (ch + 32);
               }
               continue;
            }
         }

         this.endPos = this.cursor;
         break;
      }

      int hexLength = this.endPos - this.beginPos;
      // The length counts '#', so it must be odd and at least 5: '#' plus an even count of at
      // least four digits, as in "#0403".
      if (hexLength < 5 || (hexLength & 1) == 0) {
         throw new IllegalStateException("Unexpected end of DN: " + this.name);
      }

      // decoding checks that every pair is a valid hex byte
      int byteCount = hexLength / 2;
      byte[] bytes = new byte[byteCount];
      int position = this.beginPos + 1;
      for (int index = 0; index < byteCount; index++) {
         bytes[index] = (byte) this.readHexPair(position);
         position += 2;
      }

      return new String(this.chars, this.beginPos, hexLength);
   }

   /**
    * Reads an attribute type and leaves cursor on the first non-space char of its value; it
    * returns null when only spaces remain.
    */
   private String parseKeyword() {
      while (this.cursor < this.length && this.chars[this.cursor] == ' ') {
         this.cursor++;
      }

      if (this.cursor == this.length) {
         return null;
      }

      this.beginPos = this.cursor;

      // the attribute type ends at '=' or a space
      do {
         this.cursor++;
      } while (this.cursor < this.length && this.chars[this.cursor] != '=' && this.chars[this.cursor] != ' ');

      if (this.cursor >= this.length) {
         throw new IllegalStateException("Unexpected end of DN: " + this.name);
      }

      this.endPos = this.cursor;
      if (this.chars[this.cursor] == ' ') {
         while (this.cursor < this.length && this.chars[this.cursor] == ' ') {
            this.cursor++;
         }

         if (this.chars[this.cursor] != '=' || this.cursor == this.length) {
            throw new IllegalStateException("Unexpected end of DN: " + this.name);
         }
      }

      // skip the '=' and any spaces after it
      do {
         this.cursor++;
      } while (this.cursor < this.length && this.chars[this.cursor] == ' ');

      // drop an "OID." prefix
      if (this.endPos - this.beginPos > 4 && this.chars[this.beginPos + 3] == '.'
            && (this.chars[this.beginPos] == 'O' || this.chars[this.beginPos] == 'o')
            && (this.chars[this.beginPos + 1] == 'I' || this.chars[this.beginPos + 1] == 'i')
            && (this.chars[this.beginPos + 2] == 'D' || this.chars[this.beginPos + 2] == 'd')) {
         // For example, "oid.1.2" becomes "1.2", so getValue matches it against "1.2".
         this.beginPos += 4;
      }

      return new String(this.chars, this.beginPos, this.endPos - this.beginPos);
   }

   /**
    * Copies the text between double quotes, decoding escapes, and leaves cursor past the closing
    * quote and any spaces after it. A missing closing quote throws.
    */
   private String parseQuotedValue() {
      int position = this.cursor + 1;
      this.cursor = position;
      this.beginPos = position;

      while (true) {
         this.endPos = position;
         if (this.cursor == this.length) {
            throw new IllegalStateException("Unexpected end of DN: " + this.name);
         }

         char ch = this.chars[this.cursor];
         if (ch == '"') {
            do {
               this.cursor++;
            } while (this.cursor < this.length && this.chars[this.cursor] == ' ');

            return new String(this.chars, this.beginPos, this.endPos - this.beginPos);
         }

         if (ch == '\\') {
            this.chars[this.endPos] = this.readEscapedChar();
         } else {
            this.chars[this.endPos] = ch;
         }

         this.cursor++;
         // position holds the next write slot, so endPos grows by one for each output char.
         position = this.endPos + 1;
      }
   }

   /**
    * Returns the first value whose type equals attributeType, ignoring case, or null when none
    * matches; members of a '+'-joined RDN are checked one by one. For example, getValue("cn") on
    * CN=a\,b,O=x returns "a,b".
    */
   public String getValue(String attributeType) {
      this.cursor = 0;
      this.mark = this.endPos = this.beginPos = 0;
      // The array is rebuilt on each call because the value parsers overwrite it while decoding.
      this.chars = this.name.toCharArray();
      String keyword = this.parseKeyword();
      if (keyword == null) {
         return null;
      }

      do {
         if (this.cursor == this.length) {
            return null;
         }

         char ch = this.chars[this.cursor];
         String value;
         if (ch == '"') {
            value = this.parseQuotedValue();
         } else if (ch == '#') {
            value = this.parseHexValue();
         } else if (ch == '+' || ch == ',' || ch == ';') {
            // An empty value leaves the separator unconsumed for the check below.
            value = "";
         } else {
            value = this.parseUnquotedValue();
         }

         if (attributeType.equalsIgnoreCase(keyword)) {
            return value;
         }

         if (this.cursor >= this.length) {
            return null;
         }

         char separator = this.chars[this.cursor];
         // After a value only a separator may follow.
         if (separator != ',' && separator != ';' && separator != '+') {
            throw new IllegalStateException("Malformed DN: " + this.name);
         }

         this.cursor++;
         keyword = this.parseKeyword();
      } while (keyword != null);

      // Reached when a separator has only spaces after it, such as a trailing comma.
      throw new IllegalStateException("Malformed DN: " + this.name);
   }
}
