/*
 * Fills an object from a property-list dictionary by reflection. read creates an instance of the
 * requested type and hands it to scan. scan visits every declared field of the class and each
 * superclass, and routes each annotation to the process method for its kind. Each process method
 * works out a Path relative to the current one, asks the shared DdProvider for the value, converts
 * it and sets the field. Nested element dictionaries get a fresh traverser, while a Dictionary
 * field is scanned with the same provider under a longer path. A failure is thrown only when the
 * annotation is marked required; otherwise it is printed to standard output and processing
 * continues.
 */
package ch.nth.simpleplist.parser;

import ch.nth.simpleplist.adapter.TypeAdapters;
import ch.nth.simpleplist.annotation.Array;
import ch.nth.simpleplist.annotation.Dictionary;
import ch.nth.simpleplist.annotation.Property;
import ch.nth.simpleplist.annotation.QuasiArray;
import ch.nth.simpleplist.annotation.QuasiMap;
import ch.nth.simpleplist.util.CollectionFactory;
import ch.nth.simpleplist.util.MapFactory;
import ch.nth.simpleplist.util.TypeUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Fills annotated fields of a type from an NSDictionary.
 */
class DdTraverser {

  /**
   * Source of every lookup in this traverser. Every Path handed to it resolves from the dictionary
   * it was built on, which is why dictionary elements of arrays and quasi-collections are read by
   * their own traverser.
   */
  private final DdProvider mProvider;

  /**
   * Wraps the dictionary in a new DdProvider, so lookups resolve from this dictionary's top level.
   */
  DdTraverser(
    NSDictionary dictionary) {
    this(
      new DdProvider(dictionary));
  }

  DdTraverser(
    DdProvider provider) {
    mProvider = provider;
  }

  // began -- read ------------------------------------------------------------

  public <T> T read(
    Class<T> type)
    throws PlistParseException {

    // An empty string yields a Path with no elements, so lookups start at the provider's top-level
    // dictionary.
    return read(
      type,
      new Path(""));
  }

  /**
   * Creates an instance of type, fills it through scan and returns it. path locates the dictionary
   * holding the instance's fields, relative to the provider's root.
   */
  public <T> T read(
    Class<T> type,
    Path path)
    throws PlistParseException {

    Object instance;

    try {
      // Any failure to create the instance is reported with the type's canonical name only; the
      // original exception is not attached as cause.
      instance = TypeUtils.getInstance(type);
    } catch (Exception e) {
      String msg = "Can't instantiate type - " + type.getCanonicalName();
      throw new PlistParseException(msg);
    }

    scan(
      type,
      instance,
      path);

    // Unchecked cast; it holds because instance was created from type.
    return (T) instance;
  }

  // ended -- read ------------------------------------------------------------

  // began -- scan ------------------------------------------------------------

  public void scan(
    Class type,
    Object object,
    Path pathToRoot)
    throws PlistParseException {

    // Walks from type up through each superclass until getSuperclass returns null, so inherited
    // annotated fields are filled too, with subclass fields before superclass ones. The same
    // object is passed at every level. A field carrying two recognised annotations is processed
    // once for each.
    do {
      for (Field field : type.getDeclaredFields()) {
        for (Annotation annotation : field.getAnnotations()) {
          scan(
            field,
            annotation,
            object,
            pathToRoot);
        }
      }
      type = type.getSuperclass();
    } while (type != null);
  }

  /**
   * Dispatches on the annotation's kind; an annotation of any other kind falls through every test
   * and is ignored.
   */
  public void scan(
    Field field,
    Annotation annotation,
    Object object,
    Path pathToRoot)
    throws PlistParseException {

    if ((annotation instanceof Property)) {
      processProperty(
        field,
        (Property) annotation,
        object,
        pathToRoot);

    } else if ((annotation instanceof Dictionary)) {
      processDictionary(
        field,
        (Dictionary) annotation,
        object,
        pathToRoot);

    } else if ((annotation instanceof Array)) {
      processArray(
        field,
        (Array) annotation,
        object,
        pathToRoot);

    } else if ((annotation instanceof QuasiArray)) {
      processQuasiArray(
        field,
        (QuasiArray) annotation,
        object,
        pathToRoot);

    } else if ((annotation instanceof QuasiMap)) {
      processQuasiMap(
        field,
        (QuasiMap) annotation,
        object,
        pathToRoot);
    }
  }

  // ended -- scan ------------------------------------------------------------

  // began -- process ---------------------------------------------------------

  public void processProperty(
    Field field,
    Property annotation,
    Object object,
    Path path) throws PlistParseException {

    // Lets set below write private fields.
    field.setAccessible(true);

    // The field's declared type picks the provider getter, and each primitive shares a branch with
    // its boxed form. Types are tested in order, so TypeAdapters is consulted only for types not
    // matched above, and Object is tested after that.
    if (field.getType() == String.class) {
      try {
        // annotation.name() is the key inside the dictionary at the property's location. Example:
        // current path [a], annotation path "b/c", name "x" → key x in the dictionary at a/b/c.
        String value = mProvider.getString(
          annotation.name(),
          Path.rootForProperty(
            annotation,
            path));

        field.set(object, value);
      } catch (PlistParseException pe) {
        // required chooses between wrapping and rethrowing, which ends the whole read, and
        // printing a note, which leaves the field at its current value and moves on to the next
        // annotation.
        if (annotation.required()) {
          String info = pe.getMessage();
          String msg = "[Property] at " + path + " for " + annotation + " " + info;
          throw new PlistParseException(msg, pe);
        } else {
          String info = "Can't process property\n at " + path + "\n for " + annotation.name();
          System.out.println(info);
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
      }
    } else if ((field.getType() == boolean.class) || (field.getType() == Boolean.class)) {
      try {
        boolean value = mProvider.getBoolean(
          annotation.name(),
          Path.rootForProperty(
            annotation,
            path),
          annotation.stringCompatibility());

        // set() handles both the primitive and the boxed field type
        field.set(
          object,
          value);
      } catch (PlistParseException pe) {
        if (annotation.required()) {
          String info = pe.getMessage();
          String msg = "[Property] at " + path + " for " + annotation + " " + info;
          throw new PlistParseException(msg, pe);
        } else {
          String info = "Can't process property\n at " + path + "\n for " + annotation.name();
          System.out.println(info);
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
      }
    } else if ((field.getType() == int.class) || (field.getType() == Integer.class)) {
      try {
        int value = mProvider.getInt(
          annotation.name(),
          Path.rootForProperty(
            annotation,
            path),
          annotation.stringCompatibility());

        field.set(
          object,
          value);
      } catch (PlistParseException pe) {
        if (annotation.required()) {
          String info = pe.getMessage();
          String msg = "[Property] at " + path + " for " + annotation + " " + info;
          throw new PlistParseException(msg, pe);
        } else {
          String info = "Can't process property\n at " + path + "\n for " + annotation.name();
          System.out.println(info);
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
      }
    } else if ((field.getType() == float.class) || (field.getType() == Float.class)) {
      try {
        float value = mProvider.getFloat(
          annotation.name(),
          Path.rootForProperty(
            annotation,
            path),
          annotation.stringCompatibility());

        field.set(
          object,
          value);
      } catch (PlistParseException pe) {
        if (annotation.required()) {
          String info = pe.getMessage();
          String msg = "[Property] at " + path + " for " + annotation + " " + info;
          throw new PlistParseException(msg, pe);
        } else {
          String info = "Can't process property\n at " + path + "\n for " + annotation.name();
          System.out.println(info);
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
      }
    } else if ((field.getType() == double.class) || (field.getType() == Double.class)) {
      try {
        double value = mProvider.getDouble(
          annotation.name(),
          Path.rootForProperty(
            annotation,
            path),
          annotation.stringCompatibility());

        field.set(
          object,
          value);
      } catch (PlistParseException pe) {
        if (annotation.required()) {
          String info = pe.getMessage();
          String msg = "[Property] at " + path + " for " + annotation + " " + info;
          throw new PlistParseException(msg, pe);
        } else {
          String info = "Can't process property\n at " + path + "\n for " + annotation.name();
          System.out.println(info);
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
      }
    } else if (TypeAdapters.hasAdapterFor(field.getType())) {
      // The raw value is converted to the field's declared type by TypeAdapters.cast before set.
      try {
        Object value = mProvider.getObject(
          annotation.name(),
          Path.rootForProperty(
            annotation,
            path));

        field.set(
          object,
          TypeAdapters.cast(
            value,
            field.getType()));
      } catch (Exception e) {
        // Every exception from the lookup, the adapter or set is caught here, not only
        // PlistParseException.
        if (annotation.required()) {
          String info = e.getMessage();
          String msg = "[Property TypeAdapter failed] at " + path + " for " + annotation + " " + info;
          throw new PlistParseException(msg, e);
        } else {
          String info = "Can't process property with TypeAdapters\n at " + path + "\n for " + annotation.name();
          System.out.println(info);
        }
      }
    } else if (field.getType() == Object.class) {
      try {
        // For an Object field the value from getObject is stored without conversion.
        Object value = mProvider.getObject(
          annotation.name(),
          Path.rootForProperty(
            annotation,
            path));

        field.set(
          object,
          value);
      } catch (PlistParseException pe) {
        if (annotation.required()) {
          String info = pe.getMessage();
          String msg = "[Property] " + path + " " + annotation + " " + info;
          throw new PlistParseException(msg, pe);
        } else {
          String info = "Can't process property: " + annotation.name();
          System.out.println(info);
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
      }
    } else {
      // No branch matched the field type: a required property ends the read, and an optional one
      // is only reported.
      if (annotation.required()) {
        String msg = "[Property] at " + path + " for " + annotation + " - unsupported type";
        throw new PlistParseException(msg);
      } else {
        String info = "Can't process property (unsupported type): " + annotation.name();
        System.out.println(info);
      }
    }
  }

  /**
   * Creates a fresh instance of the field's type, stores it in the field, then scans that
   * instance's annotated fields under this dictionary's location. The nested object uses this
   * traverser's provider, so its field paths resolve against the same root. Example: current path
   * [root], annotation path empty, name "cfg" → nested fields are read under root/cfg.
   */
  public void processDictionary(
    Field field,
    Dictionary annotation,
    Object object,
    Path path)
    throws PlistParseException {

    Object nestedObject = null;

    try {
      // The returned dictionary is not kept; the call fails with PlistParseException when the
      // entry is absent, before any instance is created.
      mProvider.getDictionary(
        annotation.name(),
        Path.rootForProperty(
          annotation,
          path));

      // Reached only when the dictionary was found.
      nestedObject = TypeUtils.getInstance(field.getType());

      field.setAccessible(true);
      // The field is assigned before the nested scan, so a failure there that isn't required
      // leaves a partly filled object in the field.
      field.set(
        object,
        nestedObject);
    } catch (PlistParseException pe) {
      if (annotation.required()) {
        String info = pe.getMessage();
        String msg = "[Dictionary Missing] at " + path + " for " + annotation + " " + info;
        throw new PlistParseException(msg, pe);
      } else {
        String info = "[Dictionary Missing]\n at " + path + "\n for " + annotation + " " + pe.getMessage();
        System.out.println(info);
      }
    } catch (Exception e) {
      if (annotation.required()) {
        String info = e.getMessage();
        String msg = "Can't process dictionary at " + annotation.name() + ", info: " + info;
        throw new PlistParseException(msg, e);
      } else {
        String info = "Can't process dictionary\n at " + path + "\n for " + annotation.name() + ", info: " + e.getMessage();
        System.out.println(info);
      }
    }

    // nestedObject is still null when the lookup or the instance creation failed without being
    // required, and then the nested scan is skipped.
    if (nestedObject != null) {
      try {
        scan(
          field.getType(),
          nestedObject,
          Path.rootForDictionary(
            annotation,
            path));
      } catch (PlistParseException pe) {
        if (annotation.required()) {
          String info = pe.getMessage();
          String msg = "[Dictionary Parsing Error] at " + path + " for " + annotation + " " + info;
          throw new PlistParseException(msg, pe);
        } else {
          String info = "[Dictionary Parsing Error]\n at " + path + "\n for " + annotation + " " + pe.getMessage();
          System.out.println(info);
        }
      }
    }
  }

  /**
   * Builds a collection from the plist array named by the annotation and assigns it to the field
   * only after every element has been handled. An exception before that point leaves the field
   * untouched.
   */
  public void processArray(
    Field field,
    Array annotation,
    Object object,
    Path path)
    throws PlistParseException {

    field.setAccessible(true);

    Path pathToRoot = Path.rootForProperty(
      annotation,
      path);

    // This first lookup reports a missing array under its own message. When the array is optional,
    // execution continues into the second try, where the repeated lookup raises again and that
    // block's handler reports it too.
    try {
      mProvider.getArray(
        annotation.name(),
        pathToRoot);
    } catch (PlistParseException pe) {
      if (annotation.required()) {
        String info = pe.getMessage();
        String msg = "[Array Missing] at " + path + " for " + annotation + " " + info;
        throw new PlistParseException(msg, pe);
      } else {
        String info = "[Array Missing]\n at " + path + "\n for " + annotation + " " + pe.getMessage();
        System.out.println(info);
      }
    }

    try {
      // The collection comes from CollectionFactory for this field and is created before the array
      // is fetched.
      Collection collection = CollectionFactory.getInstance(field);

      NSArray array = mProvider.getArray(
        annotation.name(),
        pathToRoot);

      Class clazz = annotation.clazz();

      // Each element takes one of three routes. With dictionary set and a concrete clazz it is
      // read as a nested object. With only a concrete clazz it is converted by TypeAdapters. With
      // clazz left at Object it is stored as its plain Java value.
      for (int i = 0; i < array.count(); i++) {
        if (annotation.dictionary() && (clazz != Object.class)) {
          NSObject element = array.objectAtIndex(i);

          if (element instanceof NSDictionary) {
            // Rooting a fresh traverser at the element makes the element's fields resolve against
            // the element itself, not against the outer path.
            DdTraverser nested = new DdTraverser((NSDictionary) element);

            // An exception from the nested read, such as a required field missing inside the
            // element, is not caught per element, so it ends the whole array.
            collection.add(nested.read(clazz, new Path("")));
          } else {
            // strict turns a bad element into a PlistParseException. The outer handler rethrows it
            // only when the array is also required, so a strict but optional array is dropped as a
            // whole rather than skipping the element.
            if (annotation.strict()) {
              String msg = "Array element #" + i + " at " + path + " for label " + annotation.name() + " is not a dictionary!";
              throw new PlistParseException(msg);
            } else {
              String info = "[Skipping non-strict Array Element #" + i + " (not a dictionary)]\n at " + path + "\n for " + annotation;
              System.out.println(info);
            }
          }
        } else if (clazz != Object.class) {
          Object cast = TypeAdapters.cast(
            array.objectAtIndex(i).toJavaObject(),
            clazz);

          // A null from cast counts as a failed conversion. Example: clazz Integer, and cast
          // returns null for element #2. When strict, that throws "can't cast element #2";
          // otherwise elements 0, 1 and 3 are kept.
          if (cast != null) {
            collection.add(cast);
          } else {
            if (annotation.strict()) {
              String msg = "[Array Parse Error - can't cast element #" + i + "] at " + path + " for " + annotation;
              throw new PlistParseException(msg);
            } else {
              String info = "[Skipping non-strict Array Element #" + i + " (can't cast)]\n at " + path + "\n for " + annotation;
              System.out.println(info);
            }
          }
        } else {
          collection.add(array.objectAtIndex(i).toJavaObject());
        }
      }

      field.set(
        object,
        collection);
    } catch (PlistParseException pe) {
      if (annotation.required()) {
        String info = pe.getMessage();
        String msg = "[Array Parse Error] at " + path + " for " + annotation + " " + info;
        throw new PlistParseException(msg, pe);
      } else {
        String info = "[Array Parse Error]\n at " + path + "\n for " + annotation + " " + pe.getMessage();
        System.out.println(info);
      }
    } catch (Exception e) {
      // Any other exception, for example from CollectionFactory or set, follows the same required
      // rule with a different message.
      if (annotation.required()) {
        String info = e.getMessage();
        String msg = "Can't process array: " + annotation.name() + " ; info: " + info;
        throw new PlistParseException(msg, e);
      } else {
        String info = "Can't process array\n for " + annotation.name() + " ; info: " + e.getMessage();
        System.out.println(info);
      }
    }
  }

  /**
   * Reads a dictionary and gathers its values into a collection, dropping the keys; values are
   * added in the order keySet returns them. Element handling mirrors processArray, except that
   * each value runs inside its own try, so a failing value can be skipped.
   */
  public void processQuasiArray(
    Field field,
    QuasiArray annotation,
    Object object,
    Path path)
    throws PlistParseException {

    field.setAccessible(true);

    Path pathToRoot = Path.rootForProperty(
      annotation,
      path);

    try {
      // Same role as the first lookup in processArray: a missing entry gets its own message, and
      // an optional one is then reported again by the second block.
      mProvider.getDictionary(
        annotation.name(),
        pathToRoot);
    } catch (PlistParseException pe) {
      if (annotation.required()) {
        String info = pe.getMessage();
        String msg = "[QuasiArray Missing] " + path + " " + annotation + " " + info;
        throw new PlistParseException(msg, pe);
      } else {
        String info = "[QuasiArray Missing] " + path + " " + annotation + " " + pe.getMessage();
        System.out.println(info);
      }
    }

    try {
      Collection collection = CollectionFactory.getInstance(field);

      NSDictionary qaDictionary = mProvider.getDictionary(
        annotation.name(),
        pathToRoot);

      for (String key : qaDictionary.keySet()) {
        NSObject item = qaDictionary.objectForKey(key);

        // Per-element guard. When strict, any element exception is rethrown to the outer handlers.
        // Otherwise it is printed and the loop moves to the next key, so one failing nested read
        // doesn't drop the other values.
        try {
          Class clazz = annotation.clazz();

          if (annotation.dictionary() && (clazz != Object.class)) {
            if (item instanceof NSDictionary) {
              DdTraverser nested = new DdTraverser((NSDictionary) item);

              collection.add(nested.read(clazz, new Path("")));
            } else {
              if (annotation.strict()) {
                String msg = "QuasiArray element '" + key + "' is not a dictionary! at " + path + " for " + annotation;
                throw new PlistParseException(msg);
              } else {
                String info = "[Skipping non-strict QuasiArray Element '" + key + "' (not a dictionary)]\n at " + path + "\n for " + annotation;
                System.out.println(info);
                continue;
              }
            }
          } else if (clazz != Object.class) {
            Object cast = TypeAdapters.cast(
              item.toJavaObject(),
              clazz);

            if (cast != null) {
              collection.add(cast);
            } else {
              if (annotation.strict()) {
                String msg = "[QuasiArray Parse Error - can't cast element '" + key + "'] at " + path + " for " + annotation;
                throw new PlistParseException(msg);
              } else {
                String info = "[Skipping non-strict QuasiArray Element '" + key + "' (can't cast)]\n at " + path + "\n for " + annotation;
                System.out.println(info);
                continue;
              }
            }
          } else {
            collection.add(item.toJavaObject());
          }
        } catch (Exception e) {
          if (annotation.strict()) {
            // Rethrowing the caught Exception compiles because the try block can only throw
            // PlistParseException or unchecked exceptions.
            throw e;
          } else {
            String msg = "[Skipping non-strict QuasiArray Element]\n at " + path + "\n for " + annotation + " " + e.getMessage();
            System.out.println(msg);
          }
        }
      }

      // Assigned only after the loop, so a rethrown strict failure leaves the field as it was.
      field.set(
        object,
        collection);
    } catch (PlistParseException pe) {
      if (annotation.required()) {
        String info = pe.getMessage();
        String msg = "[QuasiArray Parse Error] " + path + " " + annotation + " " + info;
        throw new PlistParseException(msg, pe);
      } else {
        String info = "[QuasiArray Parse Error]\n at " + path + "\n for " + annotation + " " + pe.getMessage();
        System.out.println(info);
      }
    } catch (Exception e) {
      if (annotation.required()) {
        String info = e.getMessage();
        String msg = "Can't process QuasiArray: " + annotation.name() + " ; info: " + info;
        throw new PlistParseException(msg, e);
      } else {
        String info = "Can't process QuasiArray: " + annotation.name() + " ; info: " + e.getMessage();
        System.out.println(info);
      }
    }
  }

  /**
   * Works like processQuasiArray but keeps the keys: each accepted value is put into the map from
   * MapFactory under its plist key. A rejected value, skipped when not strict, leaves no entry.
   */
  public void processQuasiMap(
    Field field,
    QuasiMap annotation,
    Object object,
    Path path)
    throws PlistParseException {

    field.setAccessible(true);

    Path pathToRoot = Path.rootForProperty(
      annotation,
      path);

    try {
      // Existence check only, as in processQuasiArray; the dictionary is fetched again inside the
      // next try.
      mProvider.getDictionary(
        annotation.name(),
        pathToRoot);
    } catch (PlistParseException pe) {
      if (annotation.required()) {
        String info = pe.getMessage();
        String msg = "[QuasiMap Missing] at " + path + " for " + annotation + " " + info;
        throw new PlistParseException(msg, pe);
      } else {
        String info = "[QuasiMap Missing]\n at " + path + "\n for " + annotation + " " + pe.getMessage();
        System.out.println(info);
      }
    }

    try {
      Map map = MapFactory.getInstance(field);

      NSDictionary dict = mProvider.getDictionary(
        annotation.name(),
        pathToRoot);

      for (String key : dict.keySet()) {
        NSObject item = dict.objectForKey(key);

        try {
          Class clazz = annotation.clazz();

          if (annotation.dictionary() && (clazz != Object.class)) {
            if (item instanceof NSDictionary) {
              DdTraverser nested = new DdTraverser((NSDictionary) item);

              map.put(
                key,
                nested.read(clazz, new Path("")));
            } else {
              if (annotation.strict()) {
                String msg = "QuasiMap element '" + key + "' is not a dictionary!";
                throw new PlistParseException(msg);
              } else {
                String info = "[Skipping non-strict QuasiMap Element (not a dictionary)]\n at " + path + "\n for " + annotation;
                System.out.println(info);
                continue;
              }
            }
          } else if (clazz != Object.class) {
            Object cast = TypeAdapters.cast(
              item.toJavaObject(),
              clazz);

            if (cast != null) {
              map.put(
                key,
                cast);
            } else {
              if (annotation.strict()) {
                String msg = "[QuasiMap Parse Error - can't cast value] at " + path + " for " + annotation;
                throw new PlistParseException(msg);
              } else {
                String info = "[Skipping non-strict QuasiMap Element (can't cast)]\n at " + path + "\n for " + annotation;
                System.out.println(info);
                continue;
              }
            }
          } else {
            map.put(
              key,
              item.toJavaObject());
          }
        } catch (Exception e) {
          // Same per-element rule as processQuasiArray: strict rethrows to the outer handlers, and
          // otherwise the key is skipped.
          if (annotation.strict()) {
            throw e;
          } else {
            String info = "[Skipping non-strict QuasiMap Element]\n at " + path + "\n for " + annotation + " " + e.getMessage();
            System.out.println(info);
          }
        }
      }

      // The map reaches the field only after all keys are handled.
      field.set(
        object,
        map);
    } catch (PlistParseException pe) {
      if (annotation.required()) {
        String info = pe.getMessage();
        String msg = "[QuasiMap Parse Error] at " + path + " for " + annotation + " " + info;
        throw new PlistParseException(msg, pe);
      } else {
        String info = "[QuasiMap Parse Error]\n at " + path + "\n for " + annotation + " " + pe.getMessage();
        System.out.println(info);
      }
    } catch (Exception e) {
      if (annotation.required()) {
        String info = e.getMessage();
        String msg = "Can't process QuasiMap for " + annotation.name() + " ; info: " + info;
        throw new PlistParseException(msg, e);
      } else {
        String info = "Can't process QuasiMap for " + annotation.name() + " ; info: " + e.getMessage();
        System.out.println(info);
      }
    }
  }

  // ended -- process ---------------------------------------------------------
}
