/*
 * Works out the HOCON key path, such as a.b[2].c, that holds a given character offset of a
 * configuration text, and finds the value of the top-level TYPE property. A hand-written tokenizer
 * turns the text into one token per character or character group. Recursive scanners, one for
 * objects and one for arrays, push and pop property names and array indices on a shared path stack
 * as they walk the tokens. Every scan reads from the same cursor, so init must run before each
 * public entry point.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.util.ArrayList;

public class PathGenerator {
   /**
    * One cursor shared by every recursion level, so a nested scan resumes its caller exactly after
    * the closing brace or bracket it consumed.
    */
   private final HOCONTokenStream  tokens;
   /**
    * Stack of names and indices for the position now being parsed. Scans that stop early leave it
    * as it stands, which is how the offset's path survives the recursion unwinding.
    */
   private final HOCONPath         currentPath = new HOCONPath();
   /**
    * Cursor position at which continueParsing stops handing out tokens.
    */
   private int                     parseLimit;

   public PathGenerator(final String configStr) {
      BasicUtils.assertNotNull("configStr", configStr);
      tokens = new HOCONTokenStream(configStr);
   }

   /**
    * Example: for the text a {\n  b = 1\n} and limit 6 (the b), the outer scan pushes a at the
    * brace and the inner scan reads b. Because a name is in progress it keeps going past the limit
    * to the =, where it pushes b and then stops. Both levels return false without popping, so the
    * result is a.b.
    */
   public String getPathAtOffset(final int limit) {
      init(limit);
      createObjectPath();
      return currentPath.toString();
   }

   /**
    * States for one nesting level. A key is assembled, then completed by =, :, a brace or a
    * newline; its value is then assembled and completed by a comma, a newline or a closing brace.
    */
   private enum ParseStateType {
      INITIAL,
      ASSEMBLING_PROP_NAME,
      ASSEMBLING_DOTTED_PATH,
      ASSEMBLED_PROP_NAME,
      ASSEMBLING_PROP_VALUE,
      ASSEMBLED_PROP_VALUE,
      ASSEMBLING_ARRAY_ELEMENT
   }

   /**
    * Scans the whole text at top level for a key equal to the TYPE property text and returns the
    * raw characters of its value, or null if no such key is seen. A single buffer holds first the
    * current key and then its value, because processPropertyName and processPropertyValue clear
    * it. For K = "a b", with K as that text, the result is "a b" with its quotes, since quoted
    * tokens are copied verbatim.
    */
   String getTypePropertyValue() {
      init(tokens.getLength());
      final StringBuilder nvBuffer = new StringBuilder();
      ParseStateType state = ParseStateType.INITIAL;
      boolean foundTypeProp = false;
      HOCONToken token;

      while ((token = continueParsing(state)) != null) {
         switch (token.getType()) {
            case COMMENT:
               tokens.endOfLine();
               break;

            case QUOTE:
            case MULTI_QUOTE:
               state = processQuotedString(state, token, nvBuffer);
               break;

            case ASSIGN:
               // The whole key must match exactly: dots are kept in the buffer here, so a dotted
               // key such as x.K never matches.
               if (nvBuffer.toString().equals(Schema.Property.TYPE.toString())) {
                  foundTypeProp = true;
               }
               state = processPropertyName(nvBuffer);
               break;

            // Nested objects are consumed entirely by createObjectPath, so a TYPE key inside them
            // is not examined. A root brace in the INITIAL state matches neither branch and is
            // simply passed over.
            case OPEN_BRACE:
               if (state == ParseStateType.ASSEMBLING_PROP_NAME) {
                  if (nvBuffer.toString().equals(Schema.Property.TYPE.toString())) {
                     foundTypeProp = true;
                  }
                  state = processPropertyName(nvBuffer);
               }

               if (state == ParseStateType.ASSEMBLED_PROP_NAME) {
                  state = ParseStateType.ASSEMBLING_PROP_VALUE;
                  createObjectPath();
                  state = ParseStateType.ASSEMBLED_PROP_VALUE;
               }

               break;

            // Arrays are consumed by createArrayPath so that their contents are never taken for
            // keys.
            case OPEN_BRACKET:
               state = ParseStateType.ASSEMBLING_PROP_VALUE;
               createArrayPath();
               state = ParseStateType.ASSEMBLED_PROP_VALUE;
               break;

            case COMMA:
               if (state == ParseStateType.ASSEMBLING_PROP_VALUE) {
                  // The buffer now holds only the TYPE value. Stopping here keeps the next key
                  // from overwriting it.
                  if (foundTypeProp) {
                     token = null;
                     break;
                  }
                  state = processPropertyValue(nvBuffer, 0);
               }
               break;

            case NEWLINE:
               // A newline straight after the assign leaves the state at ASSEMBLED_PROP_NAME, so
               // the value may start on a following line.
               if (state == ParseStateType.ASSEMBLING_PROP_NAME) {
                  if (nvBuffer.toString().equals(Schema.Property.TYPE.toString())) {
                     foundTypeProp = true;
                  }
                  state = processPropertyName(nvBuffer);
               }
               if (state == ParseStateType.ASSEMBLING_PROP_VALUE) {
                  if (foundTypeProp) {
                     token = null;
                     break;
                  }
                  state = processPropertyValue(nvBuffer, 0);
               }
               // Collapses blank lines and indentation so the next token is real content.
               tokens.skipWhitespace();
               break;

            case OTHER_WHITESPACE:
               break;

            case CLOSE_BRACE:
               // A closing brace at this level ends the scan, like the end of the text.
               token = null;
               break;

            case CLOSE_BRACKET:
               token = null;
               break;

            default:
               state = addToValueBuffer(state, token, nvBuffer);
               break;
         }

         // a null token signals that parsing should stop
         if (token == null) break;
      }

      // If the text ends while the value is still being read, the buffer holds that value as well.
      return foundTypeProp ? nvBuffer.toString() : null;
   }

   /**
    * Resets the cursor, the path and the limit. Both public scans depend on this, because they
    * share all three.
    */
   private void init(final int limit) {
      parseLimit = limit;
      tokens.rewind();
      currentPath.clear();
   }

   /**
    * Parses object members until its closing brace (returns true), a stray closing bracket, the
    * limit or the end of text (all return false). Callers pop the owning property only on true, so
    * a false return preserves the path found at the limit.
    */
   private boolean createObjectPath() {
      final StringBuilder valueBuffer = new StringBuilder();
      ParseStateType state = ParseStateType.INITIAL;
      // Number of dots in the current key. Each dot has pushed an extra path element that must be
      // popped when the value ends.
      int dotCount = 0;
      HOCONToken token;

      while ((token = continueParsing(state)) != null) {
         switch (token.getType()) {
            case COMMENT:
               // Stops just before the newline so the newline token still ends a pending key or
               // value.
               tokens.endOfLine();
               break;

            case QUOTE:
            case MULTI_QUOTE:
               state = processQuotedString(state, token, valueBuffer);
               break;

            case ASSIGN:
               state = processPropertyName(valueBuffer);
               break;

            // A brace with no key in progress, such as a root brace at the start, is treated as
            // transparent: its contents are parsed at this level, and its matching brace returns
            // true here.
            case OPEN_BRACE:
               if (state == ParseStateType.ASSEMBLING_PROP_NAME) {
                  state = processPropertyName(valueBuffer);
               }

               if (state == ParseStateType.ASSEMBLED_PROP_NAME) {
                  state = ParseStateType.ASSEMBLING_PROP_VALUE;
                  // Only a fully closed object ends the value. Otherwise the path is left pointing
                  // inside the object.
                  if (createObjectPath()) {
                     state = processPropertyValue(valueBuffer, dotCount);
                     dotCount = 0;
                  }
               }

               break;

            case OPEN_BRACKET:
               // The state is forced to ASSEMBLING_PROP_VALUE whatever came before, so a key that
               // has not yet been pushed is not pushed here.
               state = ParseStateType.ASSEMBLING_PROP_VALUE;
               if (createArrayPath()) {
                  state = processPropertyValue(valueBuffer, dotCount);
                  dotCount = 0;
               }
               break;

            case COMMA:
               if (state == ParseStateType.ASSEMBLING_PROP_VALUE) {
                  state = processPropertyValue(valueBuffer, dotCount);
                  dotCount = 0;
               }
               break;

            case NEWLINE:
               // A key followed by a newline is completed and pushed. If a value was in progress,
               // its key and any dotted parts are popped.
               if (state == ParseStateType.ASSEMBLING_PROP_NAME) {
                  state = processPropertyName(valueBuffer);
               }
               if (state == ParseStateType.ASSEMBLING_PROP_VALUE) {
                  state = processPropertyValue(valueBuffer, dotCount);
                  dotCount = 0;
               }
               tokens.skipWhitespace();
               break;

            case OTHER_WHITESPACE:
               break;

            case CLOSE_BRACE:
               // The last member may end without a comma or newline, so its key is popped here
               // before the object is reported closed.
               if (state == ParseStateType.ASSEMBLING_PROP_VALUE) {
                  state = processPropertyValue(valueBuffer, dotCount);
               }
               return true;

            case CLOSE_BRACKET:
               // A bracket closing at object level is mismatched. Returning false makes the caller
               // keep its path rather than pop.
               if (state == ParseStateType.ASSEMBLING_PROP_VALUE) {
                  state = processPropertyValue(valueBuffer, dotCount);
               }
               return false;

            case DOT:
               // For a.b.c = 1, each dot pushes the part before it and raises dotCount: a and b go
               // in with count 2, and the = pushes c. At the value's end, c is popped, then two
               // more.
               if (state == ParseStateType.ASSEMBLING_PROP_NAME) {
                  processPropertyName(valueBuffer);
                  dotCount++;
                  state = ParseStateType.ASSEMBLING_DOTTED_PATH;
               } else {
                  // A dot that is not inside a key, for example in a value such as 1.5, is
                  // ordinary text.
                  state = addToValueBuffer(state, token, valueBuffer);
               }
               break;

            default:
               state = addToValueBuffer(state, token, valueBuffer);
               break;
         }
      }

      // The text ended partway through a key. It is still pushed so that an offset on a final,
      // unfinished key names it.
      if (state == ParseStateType.ASSEMBLING_PROP_NAME) {
         processPropertyName(valueBuffer);
      }

      return false;
   }

   /**
    * Parses array elements until the closing bracket (returns true) or the limit, the end of text
    * or a closing brace (returns false). The first token of each element pushes the next index and
    * a comma or newline pops it. For [x,\ny] the indices are 0 and 1, and blank lines consume no
    * index.
    */
   private boolean createArrayPath() {
      int arrayIndex = 0;
      ParseStateType state = ParseStateType.INITIAL;
      HOCONToken token;

      while ((token = continueParsing(state)) != null) {
         switch (token.getType()) {
            case COMMENT:
               tokens.endOfLine();
               break;

            case QUOTE:
            case MULTI_QUOTE:
               if (state == ParseStateType.INITIAL) {
                  state = ParseStateType.ASSEMBLING_ARRAY_ELEMENT;
                  currentPath.push(arrayIndex);
                  ++arrayIndex;
               }
               // Quoted elements are skipped over without keeping their text.
               processQuotedString(state, token, null);
               break;

            case OPEN_BRACE:
               if (state == ParseStateType.INITIAL) {
                  state = ParseStateType.ASSEMBLING_ARRAY_ELEMENT;
                  currentPath.push(arrayIndex);
                  ++arrayIndex;
               }

               // Index 0 or higher stays pushed if the nested object stopped at the limit, so the
               // path ends with it.
               if (createObjectPath()) {
                  currentPath.pop();
                  state = ParseStateType.INITIAL;
               }

               break;

            case OPEN_BRACKET:
               if (state == ParseStateType.INITIAL) {
                  state = ParseStateType.ASSEMBLING_ARRAY_ELEMENT;
                  currentPath.push(arrayIndex);
                  ++arrayIndex;
               }

               if (createArrayPath()) {
                  currentPath.pop();
                  state = ParseStateType.INITIAL;
               }

               break;

            case COMMA:
               if (state == ParseStateType.ASSEMBLING_ARRAY_ELEMENT) {
                  currentPath.pop();
                  state = ParseStateType.INITIAL;
               }
               break;

            case NEWLINE:
               tokens.skipWhitespace();
               if (state == ParseStateType.ASSEMBLING_ARRAY_ELEMENT) {
                  currentPath.pop();
                  state = ParseStateType.INITIAL;
               }
               break;

            case OTHER_WHITESPACE:
               break;

            // A brace closing inside an array is mismatched. The pending index is popped and false
            // keeps the caller's path.
            case CLOSE_BRACE:
               if (state == ParseStateType.ASSEMBLING_ARRAY_ELEMENT) {
                  currentPath.pop();
               }
               return false;

            case CLOSE_BRACKET:
               // Popping here leaves the caller free to pop its own property name when true comes
               // back.
               if (state == ParseStateType.ASSEMBLING_ARRAY_ELEMENT) {
                  currentPath.pop();
                  state = ParseStateType.INITIAL;
               }
               return true;

            default:
               // Any other character, including = and dots, starts an element. Further characters
               // of the same element add nothing.
               if (state == ParseStateType.INITIAL) {
                  state = ParseStateType.ASSEMBLING_ARRAY_ELEMENT;
                  currentPath.push(arrayIndex);
                  ++arrayIndex;
               }
               break;
         }
      }

      return false;
   }

   /**
    * Consumes a quoted string through its matching delimiter, using tokens.next directly. The
    * limit is therefore ignored and # or // inside quotes are not treated as comments. A null
    * buffer only skips the string.
    */
   private ParseStateType processQuotedString(ParseStateType state, HOCONToken token, final StringBuilder valueBuffer) {
      final HOCONTokenType wantCloseType = token.getType();

      state = addToValueBuffer(state, token, valueBuffer);

      // Only the opening kind closes: a triple quote needs a triple quote, so a lone " inside
      // """...""" is kept as content. At end of text the loop stops without a closing delimiter.
      while (((token = tokens.next()).getType() != wantCloseType) && (token.getType() != HOCONTokenType.EOF)) {
         state = addToValueBuffer(state, token, valueBuffer);
      }

      if (valueBuffer != null) {
         valueBuffer.append(token.getContents());
      }

      return state;
   }

   /**
    * Moves the state forward on the first content character: from INITIAL or after a finished
    * value, a new key starts; after a finished key, its value starts. Characters in states already
    * assembling are only appended.
    */
   private ParseStateType addToValueBuffer(ParseStateType state, final HOCONToken token, final StringBuilder valueBuffer) {
      if (state == ParseStateType.INITIAL) {
         state = ParseStateType.ASSEMBLING_PROP_NAME;
      } else if (state == ParseStateType.ASSEMBLED_PROP_NAME) {
         state = ParseStateType.ASSEMBLING_PROP_VALUE;
      } else if (state == ParseStateType.ASSEMBLING_DOTTED_PATH) {
         // in the dotted paths, for now at least, the dots have no separate
         // indicator, i.e. we look at the beginning of the next name element
         // in order to understand what is going on.
         state = ParseStateType.ASSEMBLING_PROP_NAME;
      } else if (state == ParseStateType.ASSEMBLED_PROP_VALUE) {
         state = ParseStateType.ASSEMBLING_PROP_NAME;
      }

      if (valueBuffer != null) {
         valueBuffer.append(token.getContents());
      }

      return state;
   }

   /**
    * Pushes the buffered key and clears the buffer. An empty buffer pushes nothing, yet the state
    * still becomes ASSEMBLED_PROP_NAME.
    */
   private ParseStateType processPropertyName(final StringBuilder valueBuffer) {
      if (valueBuffer.length() > 0) {
         currentPath.push(valueBuffer.toString());
         valueBuffer.setLength(0);
      }
      return ParseStateType.ASSEMBLED_PROP_NAME;
   }

   /**
    * Ends a value: pops its key, then one more element per dot in that key, never past an empty
    * path. With dotCount 2 and path x.a.b.c, the result is x.
    */
   private ParseStateType processPropertyValue(final StringBuilder valueBuffer,
                                               int dotCount) {
      valueBuffer.setLength(0);
      if (!currentPath.isEmpty()) {
         currentPath.pop();
      }
      while (!currentPath.isEmpty() && (dotCount-- > 0)) {
         currentPath.pop();
      }
      return ParseStateType.ASSEMBLED_PROP_VALUE;
   }

   /**
    * Returns the next token or null. Because the cursor marks the last character consumed, a limit
    * of L lets the character at L be read before stopping.
    */
   private HOCONToken continueParsing(final ParseStateType parseState) {
      // past the limit, keep going only to finish a property name in progress
      if ((tokens.getCursor() >= parseLimit) &&
          (parseState != ParseStateType.ASSEMBLING_PROP_NAME)) {
         return null;
      }
      final HOCONToken token = tokens.next();
      return (token.getType() == HOCONTokenType.EOF) ? null : token;
   }

   /**
    * Character-level tokenizer over the whole configuration text. Each token's length equals the
    * number of characters it consumed, which is what lets peek undo a read.
    */
   private class HOCONTokenStream {
      private final String  source;
      private final int     length;
      /**
       * Index of the last character consumed. The value -1 means nothing has been read yet, so the
       * first next call reads index 0.
       */
      private int           cursor = -1;

      HOCONTokenStream(final String source) {
         this.source = source;
         length = source.length();
      }

      int getCursor() {
         return cursor;
      }

      void rewind() {
         cursor = -1;
      }

      int getLength() {
         return length;
      }

      /**
       * Consumes newlines and runs of other whitespace, stopping before the first other token
       * without consuming it.
       */
      void skipWhitespace() {
         HOCONToken token;
         while (((token = peek()).getType() == HOCONTokenType.NEWLINE) ||
                (token.getType() == HOCONTokenType.OTHER_WHITESPACE)) {
            next();
         }
      }

      /**
       * Reads one token and moves the cursor back by its length. At end of text the EOF token has
       * length 0, so the cursor is not restored.
       */
      private HOCONToken peek() {
         final HOCONToken token = next();
         cursor -= token.getContentsLength();
         return token;
      }

      /**
       * Advances to just before the next newline or to the end, leaving the newline unread.
       */
      void endOfLine() {
         HOCONToken token;

         while (((token = peek()).getType() != HOCONTokenType.NEWLINE) &&
                (token.getType() != HOCONTokenType.EOF)) {
            next();
         }
      }

      /**
       * Reads one token starting at the next character. The escape, // and triple-quote cases each
       * consume extra characters by moving the cursor forward themselves.
       */
      HOCONToken next() {
         char c;

         if (++cursor < length) {
            c = source.charAt(cursor);

            // An escaped quote or backslash is kept as one OTHER_CHAR token so it cannot close a
            // quoted string.
            if ((c == '\\') && (cursor + 1 < length) &&
                ((source.charAt(cursor + 1) == '"') || (source.charAt(cursor + 1) == '\\'))) {
               ++cursor;
               return new HOCONToken(HOCONTokenType.OTHER_CHAR,
                                     '\\', source.charAt(cursor));

            } else if (c == '#') {
               return new HOCONToken(HOCONTokenType.COMMENT, c);

            } else if ((c == '/') && (cursor + 1 < length) &&
                (source.charAt(cursor + 1) == '/')) {
               ++cursor;
               return new HOCONToken(HOCONTokenType.COMMENT, '/', '/');

            } else if (c == '"') {
               // Three quotes in a row form one MULTI_QUOTE. Fewer remaining characters fall
               // through to a single QUOTE.
               if ((cursor + 2 < length) &&
                   (source.charAt(cursor + 1) == '"') &&
                   (source.charAt(cursor + 2) == '"')) {
                  cursor += 2;
                  return new HOCONToken(HOCONTokenType.MULTI_QUOTE,
                                        '"', '"', '"');
               } else {
                  return new HOCONToken(HOCONTokenType.QUOTE, '"');
               }

            } else if ((c == '=') || (c == ':')) {
               return new HOCONToken(HOCONTokenType.ASSIGN, c);

            } else if (c == '{') {
               return new HOCONToken(HOCONTokenType.OPEN_BRACE, c);

            } else if (c == '.') {
               return new HOCONToken(HOCONTokenType.DOT, c);

            } else if (c == '[') {
               return new HOCONToken(HOCONTokenType.OPEN_BRACKET, c);

            } else if (c == ',') {
               return new HOCONToken(HOCONTokenType.COMMA, c);

            } else if (c == '\n') {
               return new HOCONToken(HOCONTokenType.NEWLINE, c);

            } else if (Character.isWhitespace(c)) {
               // Groups a run of whitespace other than newline into one token. For instance, \r
               // before \n stays in the run, so a CRLF line ending still yields a separate NEWLINE
               // token.
               final StringBuilder sb = new StringBuilder();
               do {
                  sb.append(c);
                  if (++cursor >= length) break;
                  c = source.charAt(cursor);
               } while (Character.isWhitespace(c) && (c != '\n'));
               // The loop stepped onto the first non-whitespace character. Stepping back leaves it
               // for the next call.
               --cursor;
               return new HOCONToken(HOCONTokenType.OTHER_WHITESPACE,
                                     sb.toString().toCharArray());

            } else if (c == ']') {
               return new HOCONToken(HOCONTokenType.CLOSE_BRACKET, c);

            } else if (c == '}') {
               return new HOCONToken(HOCONTokenType.CLOSE_BRACE, c);

            } else {
               return new HOCONToken(HOCONTokenType.OTHER_CHAR, c);
            }

         } else {
            // The cursor still moves one past the end on each call. Callers test for EOF rather
            // than comparing the cursor.
            return new HOCONToken(HOCONTokenType.EOF);
         }
      }
   }

   private enum HOCONTokenType {
      COMMENT,
      QUOTE,
      MULTI_QUOTE,
      ASSIGN,
      OPEN_BRACE,
      DOT,
      OPEN_BRACKET,
      COMMA,
      NEWLINE,
      OTHER_WHITESPACE,
      CLOSE_BRACKET,
      CLOSE_BRACE,
      OTHER_CHAR,
      EOF
   }

   /**
    * One token: its kind, the characters it covers, and their count, which peek uses to rewind.
    */
   private class HOCONToken {
      private final HOCONTokenType type;
      private final String contents;
      private final int contentsLength;

      HOCONToken(final HOCONTokenType type, final char... contents) {
         this.type = type;
         this.contents = new String(contents);
         this.contentsLength = contents.length;
      }

      HOCONTokenType getType() {
         return type;
      }

      String getContents() {
         return contents;
      }

      int getContentsLength() {
         return contentsLength;
      }

      /**
       * Shows control characters as escapes so tokens stay on one line when printed.
       */
      @Override
      public String toString() {
         final StringBuilder sb = new StringBuilder();
         sb.append('<');
         sb.append(type);
         sb.append('=');
         if (contents.equals("\n")) {
            sb.append("\\n");
         } else if (contents.equals("\r")) {
            sb.append("\\r");
         } else if (contents.equals("\t")) {
            sb.append("\\t");
         } else if (contents.equals("\f")) {
            sb.append("\\f");
         } else {
            sb.append(contents);
         }
         sb.append('>');
         return sb.toString();
      }
   }

   /**
    * Stack of path elements, printed as a dotted path with bracketed indices.
    */
   private class HOCONPath {
      final ArrayList<PathElement> elts = new ArrayList<PathElement>();

      HOCONPath() {
      }

      void push(final int index) {
         elts.add(new ArrayPathElement(index));
      }

      void push(final String propName) {
         elts.add(new StringPathElement(propName));
      }

      /**
       * Popping an empty path does nothing. processPropertyValue and createArrayPath rely on this
       * when stray closers arrive.
       */
      void pop() {
         if (elts.size() > 0) {
            elts.remove(elts.size() - 1);
         }
      }

      boolean isEmpty() {
         return elts.isEmpty();
      }

      void clear() {
         elts.clear();
      }

      /**
       * Elements a, b, 2 and c print as a.b[2].c. No dot goes before an index or before the first
       * element, so a leading index prints as [0].
       */
      @Override
      public String toString() {
         final StringBuilder sb = new StringBuilder();
         boolean first = true;

         for (final PathElement element : elts) {
            if (first) {
               first = false;
            } else {
               if (element.needsLeadingDelimiterIfNotFirst())  sb.append('.');
            }
            sb.append(element);
         }

         return sb.toString();
      }

      @Override
      public int hashCode() {
         return elts.hashCode();
      }

      /**
       * Two paths are equal when their element lists match element by element, by value.
       */
      @Override
      public boolean equals(final Object path) {
         if (path == this) return true;
         if (!(path instanceof HOCONPath)) {
            return false;
         }

         return ((HOCONPath) path).elts.equals(elts);
      }
   }

   /**
    * A path element decides whether a dot separates it from the element before it.
    */
   private abstract class PathElement {
      abstract boolean needsLeadingDelimiterIfNotFirst();
   }

   /**
    * Named key element. Its text is kept as read, including any quotes.
    */
   private class StringPathElement extends PathElement {
      private final String elt;

      StringPathElement(final String elt) {
         this.elt = elt;
      }

      @Override
      boolean needsLeadingDelimiterIfNotFirst() {
         return true;
      }

      @Override
      public String toString() {
         return elt;
      }

      @Override
      public int hashCode() {
         return elt.hashCode();
      }

      @Override
      public boolean equals(final Object pathElt) {
         if (pathElt == this) return true;
         if (!(pathElt instanceof StringPathElement)) {
            return false;
         }

         return ((StringPathElement) pathElt).elt.equals(elt);
      }
   }

   /**
    * Array index element, printed in brackets with no leading dot.
    */
   private class ArrayPathElement extends PathElement {
      private final int index;

      ArrayPathElement(final int index) {
         this.index = index;
      }

      @Override
      boolean needsLeadingDelimiterIfNotFirst() {
         return false;
      }

      @Override
      public String toString() {
         final StringBuilder sb = new StringBuilder();
         sb.append('[');
         sb.append(index);
         sb.append(']');
         return sb.toString();
      }

      @Override
      public int hashCode() {
         return Integer.hashCode(index);
      }

      @Override
      public boolean equals(final Object pathElt) {
         if (pathElt == this) return true;
         if (!(pathElt instanceof ArrayPathElement)) {
            return false;
         }

         return ((ArrayPathElement) pathElt).index == index;
      }
   }
}
