/*
 * Holds a location inside nested property-list dictionaries as a list of key segments and resolves
 * it against a root dictionary. Paths are built from delimiter-separated strings. The static
 * rootFor helpers extend the current path by an annotation's path and, for containers, by its
 * name. Elements are set only in the constructor, and withNewPathSegment returns a new Path, so a
 * Path handed down the traversal doesn't change.
 */
package ch.nth.simpleplist.parser;

import ch.nth.simpleplist.annotation.Array;
import ch.nth.simpleplist.annotation.Dictionary;
import ch.nth.simpleplist.annotation.Property;
import ch.nth.simpleplist.annotation.QuasiArray;
import ch.nth.simpleplist.annotation.QuasiMap;
import ch.nth.simpleplist.util.TextUtils;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Path {

  private static final String sDelimiter = "/";

  /**
   * Keys from outermost to innermost.
   */
  private final List<String> mPathElements = new ArrayList<>();

  // began -- constructors ----------------------------------------------------

  public Path(
    List<String> pathElements) {

    // Copies the elements, so the caller's list, including a fixed-size one from Arrays.asList, is
    // not kept.
    mPathElements.addAll(pathElements);
  }

  public Path(
    String path) {

    this(path, sDelimiter);
  }

  public Path(String path,
    String delimiter) {

    this(getPathElements(
      path,
      delimiter));
  }

  // ended -- constructors ----------------------------------------------------

  public NSDictionary getRoot(
    NSDictionary source) {

    return getRoot(
      source,
      mPathElements);
  }

  private NSDictionary getRoot(
    NSDictionary previousDictionary,
    List<String> pathElements) {

    // Follows each key in turn. When a key is missing, it prints a note and stops, returning the
    // deepest dictionary reached rather than null. Example: elements [a, b] on a root holding only
    // a → the dictionary under a. A null source gives null.
    NSDictionary currentDictionary = previousDictionary;

    for (String pathElement : pathElements) {
      if (currentDictionary == null || !currentDictionary.containsKey(pathElement)) {
        System.out.println("Couldn't find path element: " + pathElement + " in path: " + TextUtils.concatStringsWithSeparator(mPathElements, "/"));
        break;
      } else {
        currentDictionary = (NSDictionary) currentDictionary.objectForKey(pathElement);
      }
    }

    return currentDictionary;
  }

  public Path withNewPathSegment(
    String path) {

    // An empty segment yields a copy of this path.
    if (TextUtils.isEmpty(path)) {
      return new Path(mPathElements);
    } else {
      List<String> list = new ArrayList<>(mPathElements);
      list.addAll(getPathElements(path));

      return new Path(list);
    }
  }

  public static List<String> getPathElements(
    String path) {

    return getPathElements(
      path,
      sDelimiter);
  }

  public static List<String> getPathElements(
    String path,
    String delimiter) {

    if (TextUtils.isEmpty(path)) {
      return new ArrayList<>();
    } else {
      // split treats delimiter as a regular expression and drops trailing empty strings, while a
      // leading delimiter gives an empty first element. Example: "a/b" → [a, b]; "/a" → ["", a].
      return Arrays.asList(path.split(delimiter));
    }
  }

  public static Path rootForProperty(
    Property property,
    Path path) {

    String propertyPath = property.path();

    // An empty annotation path returns the same Path object; otherwise the annotation's segments
    // are appended to a new one.
    return TextUtils.isEmpty(propertyPath) ? path : path.withNewPathSegment(propertyPath);
  }

  public static Path rootForProperty(
    Array property,
    Path path) {

    String propertyPath = property.path();

    return TextUtils.isEmpty(propertyPath) ? path : path.withNewPathSegment(propertyPath);
  }

  public static Path rootForProperty(
    Dictionary property,
    Path path) {

    String propertyPath = property.path();

    return TextUtils.isEmpty(propertyPath) ? path : path.withNewPathSegment(propertyPath);
  }

  public static Path rootForProperty(
    QuasiArray property,
    Path path) {

    String quasiArrayPath = property.path();

    return TextUtils.isEmpty(quasiArrayPath) ? path : path.withNewPathSegment(quasiArrayPath);
  }

  public static Path rootForProperty(
    QuasiMap property,
    Path path) {

    String quasiMapPath = property.path();

    return TextUtils.isEmpty(quasiMapPath) ? path : path.withNewPathSegment(quasiMapPath);
  }

  public static Path rootForDictionary(
    Dictionary dictionary,
    Path path) {

    // Appends the annotation path, if any, then the name. Example: current [root], path "x", name
    // "cfg" → [root, x, cfg].
    return TextUtils.isEmpty(dictionary.path()) ? path.withNewPathSegment(dictionary.name()) : path.withNewPathSegment(dictionary.path()).withNewPathSegment(dictionary.name());
  }

  public static Path rootForQuasiArray(
    QuasiArray annotation,
    Path path) {

    // Same rule as rootForDictionary, applied to a quasi-array annotation.
    return TextUtils.isEmpty(annotation.path()) ? path.withNewPathSegment(annotation.name()) : path.withNewPathSegment(annotation.path()).withNewPathSegment(annotation.name());
  }

  @Override
  public String toString() {
    // Example: elements [a, b] print as "Path { a/b }".
    return "Path { " + TextUtils.concatStringsWithSeparator(mPathElements, sDelimiter) + " }";
  }
}
