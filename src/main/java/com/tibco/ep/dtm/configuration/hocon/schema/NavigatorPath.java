/*
 * Wraps a path string and splits it into its elements for schema navigation, using Typesafe
 * Config's path syntax. The constructor rewrites bracketed array indexes that are outside quotes
 * into quoted elements, so splitPath keeps each index as its own element. The element methods
 * return null when the path can't be split. firstPathElementArrayIndex reads the number back out
 * of a "[n]" element.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class NavigatorPath {
  final String pathStr;
  private static Pattern ARRAY_ELT_PATTERN;
  
  static {
    try {
      // Matches an element such as "[3]" or "[3].x"; group 1 holds the digits.
      ARRAY_ELT_PATTERN = Pattern.compile("\\[([0-9]+)\\]\\.?(.*)");
    }
    catch (PatternSyntaxException ex) {
      throw new InternalErrorException(SchemaMessageBundle.SCHEMA_PATTERN_COMPILE_ERROR, ex);
    }
  }
      
  NavigatorPath(String pathStr) {
    BasicUtils.assertNotNull("pathStr", pathStr);
    this.pathStr = rewrite(pathStr);
  }
  
  boolean isEmpty() {
    return pathStr.isEmpty();
  }
  
  @Override
  public String toString() {
    return pathStr;
  }
  
  /**
   * For example, a[0].b becomes a."[0]".b, which splits into a, [0] and b. The escape and quote
   * flags keep brackets inside quoted keys unchanged.
   */
  private static String rewrite(String input) {
    String trimmed = input.trim();
    boolean escaping = false;
    boolean quoting = false;
    boolean multiQuoting = false;
    StringBuilder sb = new StringBuilder();
    for (int idx = 0; idx < trimmed.length(); idx++) {
      char c = trimmed.charAt(idx);
      // A second backslash clears the flag, so only an odd run of backslashes escapes the next
      // quote.
      if (c == '\\') {
        sb.append(c);
        escaping = !escaping;
      }
      else if (c == '"') {
        if (escaping) {
          escaping = false;
        }
        else if (idx + 2 < trimmed.length() &&
            trimmed.charAt(idx + 1) == '"' && 
            trimmed.charAt(idx + 2) == '"') {
          // A triple quote toggles multi-line quoting; single quotes inside that span do not flip
          // the quoting flag.
          multiQuoting = !multiQuoting;
          quoting = multiQuoting;
        }
        else if (!multiQuoting) {
          quoting = !quoting;
        }
        sb.append(c);
      }
      else if (c == '[') {
        if (!quoting) {
          // A leading bracket gets no dot, since a dot there would create an empty first element.
          if (idx > 0) sb.append('.');
          sb.append('\"');
        }
        sb.append(c);
        escaping = false;
      }
      else if (c == ']') {
        sb.append(c);
        if (!quoting) {
          sb.append('\"');
        }
        escaping = false;
      }
      else {
        sb.append(c);
        escaping = false;
      }
    }
    return sb.toString();
  }
  
  String firstPathElement() {
    try {
      if (this.pathStr.isEmpty())
        return "";
      else
        return ConfigUtil.splitPath(this.pathStr).get(0);
    }
    catch (ConfigException ignore) {
      // Null on an unparseable path signals failure to the navigators, unlike "" for an empty
      // path.
      return null;
    }
  }
  
  int firstPathElementArrayIndex() {
    String first = firstPathElement();
    if (first == null)
      return -1;
    Matcher m = ARRAY_ELT_PATTERN.matcher(first);
    if (!m.matches())
      return -1;
    try {
      // Digits too large for an int throw here and give -1, the same as a non-index element.
      return Integer.parseInt(first.substring(m.start(1), m.end(1)));
    }
    catch (NumberFormatException ex) {
      return -1;
    }
  }
  
  String lastPathElement() {
    try {
      if (this.pathStr.isEmpty())
        return "";
      else {
        List<String> pathElements = ConfigUtil.splitPath(this.pathStr);
        return pathElements.get(pathElements.size() - 1);
      }
    }
    catch (ConfigException ignore) {
      return null;
    }
  }
  
  NavigatorPath restOfPath() {
    try {
      if (this.pathStr.isEmpty())
        return new NavigatorPath("");
      else {
        List<String> pathElements = ConfigUtil.splitPath(this.pathStr);
        // One element leaves nothing after it, so the rest is an empty path rather than a failure.
        if (pathElements.size() == 1)
          return new NavigatorPath("");
        else
          return new NavigatorPath(ConfigUtil.joinPath(pathElements.subList(1, pathElements.size())));
      }
    }
    catch (ConfigException ignore) {
      return null;
    }
  }

  NavigatorPath startOfPath() {
    try {
      if (this.pathStr.isEmpty())
        return new NavigatorPath("");
      else {
        List<String> pathElements = ConfigUtil.splitPath(this.pathStr);
        if (pathElements.size() == 1)
          return new NavigatorPath("");
        else
          return new NavigatorPath(ConfigUtil.joinPath(pathElements.subList(0, pathElements.size() - 1)));
      }
    }
    catch (ConfigException ignore) {
      return null;
    }
  }
}
