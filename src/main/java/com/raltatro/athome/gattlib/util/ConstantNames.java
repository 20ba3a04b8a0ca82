package com.raltatro.athome.gattlib.util;

import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides convenient replacement of introspection of static constant names for
 * obfuscated code and if using pach modified bluetooth code, etc.
 */
public final class ConstantNames {

   private static final String TAG = "ConstantNames";

   // flag to use for DEBUG logging
   public static boolean DBG = false;


   //=============================================================================================
   // Builder helpers
   //=============================================================================================

   /**
    * Useful to manually declare a names for constants.<br/>
    * Usage:<br/>
    * {
    * &nbsp;@literal @}
    * SuppressWarnings("boxing")<br/>
    * &nbsp;final ConstantNamesObjects cno = ConstantNames.manualObjects()<br/>
    * &nbsp;&nbsp;&nbsp;.addMapping(Boolean.TRUE, "Yes")<br/>
    * &nbsp;&nbsp;&nbsp;.addMapping(Boolean.FALSE, "No"); <br/>
    */
   public static ConstantNamesObjects manualObjects() {
      // Keys are matched with equals/hashCode, so Integer 2 and Long 2 are different keys.
      return new ConstantNamesObjects(new HashMap<Object, String>());
   }

   /**
    * Useful to manually declare a names for constants.<br/>
    * Usage:<br/>
    * ConstantNames.ConstantNamesInt cni = ConstantNames.manualInts()<br/>
    * &nbsp;&nbsp;&nbsp;.addMapping(1, "one")<br/>
    * &nbsp;&nbsp;&nbsp;.addMapping(2, "two")<br/>
    * &nbsp;&nbsp;&nbsp;.removeFromNames("static constants from ParentConstiningClass");<br/>
    */
   public static ConstantNamesInt manualInts() {
      // Keys are plain ints, so values of any integer-compatible constant type share one key
      // space.
      return new ConstantNamesInt(new SparseArray<String>());
   }

   /**
    * A filter builder on the class declared names
    *
    * @param whichClass the class to search names from, usually it's a constant declaring class.
    * @return a filter builder used to build the resulting ConstantNames
    * (use build(boolean) when done with filters)
    */
   public static ConstantNameFilterBuilder fromClass(Class<?> whichClass) {
      final List<Field> fields = new ArrayList<Field>();

      // getDeclaredFields returns only fields declared by this class, not inherited ones, so
      // constants from a parent class or interface must be read from that class.
      for (Field field : whichClass.getDeclaredFields()) {
         if (field.isSynthetic() || !Modifier.isStatic(field.getModifiers())) {
            if (DBG)
               Log.d(TAG, "Dropping " + field.getName() + " since synthetic / not static");
         } else {
            fields.add(field);
         }
      }
      // An empty result is only logged; the builder is still returned and build() then yields an
      // empty map.
      if (fields.isEmpty()) {
         Log.w(TAG, "Class " + whichClass.getName() + " does not declare static fields.");
      }

      return new ConstantNameFilterBuilder(fields);
   }

   //=============================================================================================
   // utility code
   //=============================================================================================

   public static void logClassStaticFields(Class<?> cls) {
      boolean nothingLogged = true;

      final Field[] fields = cls.getDeclaredFields();
      final String clsName = cls.getSimpleName();
      for (Field field : fields) {
         // only non synthetic static fields are logged
         if (!field.isSynthetic()) {
            if (Modifier.isStatic(field.getModifiers())) {
               try {
                  // Access is forced so private constants can be read too; get(null) works because
                  // only static fields reach here.
                  if (!field.isAccessible()) {
                     field.setAccessible(true);
                  }
                  String modifiers = Modifier.toString(field.getModifiers());
                  String type = field.getType().getSimpleName();
                  String name = field.getName();
                  Object value = field.get(null);
                  Log.d(TAG, clsName + ": " + modifiers + " " + type + " " + name + " = " + value);
                  nothingLogged = false;
               } catch (IllegalAccessException e) {
                  Log.w(TAG, "failed to access " + field.getName(), e);
               } catch (IllegalArgumentException e) {
                  Log.w(TAG, "failed to access " + field.getName(), e);
               }
            }
         }
      }
      // Also true when every field read failed, not only when there are no static fields.
      if (nothingLogged) {
         Log.d(TAG, clsName + ": no static fields declared, either proguard killed them or they are in parent class / interface?");
      }
   }

   //=============================================================================================
   // Object representing names built from constants
   //=============================================================================================

   public static class ConstantNamesInt {
      private final SparseArray<String> mValue2NameMap;

      // ensure creation only from this helper
      private ConstantNamesInt(SparseArray<String> map) {
         mValue2NameMap = map;
      }

      /**
       * Get the name for a value, fallbacks in decimal representation if not found.
       *
       * @param id the value to get the name of
       * @return name of the id matching value or decimal representation
       */
      public String name(int id) {
         // A missing value falls back to its decimal form, so 42 with no mapping gives "42".
         String name = mValue2NameMap.get(id);
         if (name == null) {
            name = String.valueOf(id);
         }
         return name;
      }

      /**
       * Adds a value to name mapping
       *
       * @param value value to map names to
       * @param name  name to give value
       * @return the ConstantNames(Int if manual construction) with added mapping
       */
      public ConstantNamesInt addMapping(int value, String name) {
         // A second mapping for the same value replaces the earlier name.
         mValue2NameMap.put(value, name);
         return this;
      }

      // Helpers on ConstantNames : transform mapping instead of filtering

      /**
       * Replaces all name substrings matching the toDelete argument with the empty String. Useful
       * to factorize constant declaration interfaces / get rid of parent class declaring constants
       * static fields names.
       *
       * @param toDelete the String to delete from mapped names
       * @return the ConstantNamesInt with name processed by removal of toDelete substring
       */
      public ConstantNamesInt removeFromNames(String toDelete) {
         return replaceInNames(toDelete, "");
      }

      /**
       * Replaces substrings originalSubString by replacementString
       *
       * @param originalSubString    the string to be replaced
       * @param replacementSubstring the string to replace with
       * @return the ConstantNames(Int or not) with name substitution performed
       */
      public ConstantNamesInt replaceInNames(String originalSubString, String replacementSubstring) {
         // setValueAt changes only values, so keys and indices stay in place and the index loop
         // remains valid. String.replace swaps every literal occurrence with no regex, so
         // "STATE_ON" with "STATE_" removed becomes "ON".
         for (int i = 0; i < mValue2NameMap.size(); i++) {
            final String name = mValue2NameMap.valueAt(i);
            mValue2NameMap.setValueAt(i, name.replace(originalSubString, replacementSubstring));
         }
         return this;
      }

      /**
       * For all values, append to value its numerical representation in decimal form, in
       * parenthesis
       */
      public ConstantNamesInt addValuesToNames() {
         // For a name "ON" under key 2 this gives "ON(2)". Each call appends again, and
         // build(true) already appends the value once.
         for (int i = 0; i < mValue2NameMap.size(); i++) {
            final String name = mValue2NameMap.valueAt(i);
            mValue2NameMap.setValueAt(i, name + "(" + mValue2NameMap.keyAt(i) + ")");
         }
         return this;
      }
   }

   public static class ConstantNamesObjects {
      private final Map<Object, String> mValue2NameMap;

      // ensure creation only from this helper
      private ConstantNamesObjects(Map<Object, String> map) {
         mValue2NameMap = map;
      }

      /**
       * Get the name for a value, fallbacks in String representation if not found.
       *
       * @param id the value to get the name of
       * @return name of the id matching value or String representation
       */
      public String name(Object id) {
         // Lookup uses equals/hashCode of the given object; with no mapping, String.valueOf is
         // returned, so null gives "null".
         String name = mValue2NameMap.get(id);
         if (name == null) {
            name = String.valueOf(id);
         }
         return name;
      }

      /**
       * Adds a value to name mapping
       *
       * @param value value to map names to
       * @param name  name to give value
       * @return the ConstantNames(Int if manual construction) with added mapping
       */
      public ConstantNamesObjects addMapping(Object value, String name) {
         mValue2NameMap.put(value, name);
         return this;
      }

      // Helpers on ConstantNames : transform mapping instead of filtering

      /**
       * Replaces all name substrings matching the toDelete argument with the empty String. Useful
       * to factorize constant declaration interfaces / get rid of parent class declaring constants
       * static fields names.
       *
       * @param toDelete the String to delete from mapped names
       * @return the ConstantNamesObjects with name processed by removal of toDelete substring
       */
      public ConstantNamesObjects removeFromNames(String toDelete) {
         return replaceInNames(toDelete, "");
      }

      /**
       * Replaces substrings originalSubString by replacementString
       *
       * @param originalSubString    the string to be replaced
       * @param replacementSubstring the string to replace with
       * @return the ConstantNamesObjects with name substitution performed
       */
      public ConstantNamesObjects replaceInNames(String originalSubString, String replacementSubstring) {
         // setValue leaves the map's structure unchanged, so updating during entry-set iteration
         // is allowed.
         for (Map.Entry<Object, String> entry : mValue2NameMap.entrySet()) {
            final String name = entry.getValue();
            entry.setValue(name.replace(originalSubString, replacementSubstring));
         }
         return this;
      }

      /**
       * For all values, append to value its String representation in form, in
       * parenthesis
       */
      public ConstantNamesObjects addValuesToNames() {
         for (Map.Entry<Object, String> entry : mValue2NameMap.entrySet()) {
            final String name = entry.getValue();
            // The key's toString is appended, so a name "Yes" for Boolean.TRUE becomes
            // "Yes(true)".
            entry.setValue(name + "(" + entry.getKey() + ")");
         }
         return this;
      }
   }

   //=============================================================================================
   // Builders classes to filter fields
   //=============================================================================================

   public static class ConstantNameFilterBuilder {
      /**
       * Filters remove entries from this list in place and apply in the order they are chained.
       */
      private final List<Field> mFields;

      // ensure creation only from this helper
      private ConstantNameFilterBuilder(List<Field> fields) {
         mFields = fields;
      }

      /**
       * Returns a int version of the builder, so discarding fields whose types can't be read as int
       *
       * @return the int version of this builder
       */
      public ConstantNameIntFilterBuilder intCompatible() {
         // The int builder keeps its own filtered copy, so filters applied here afterwards do not
         // reach it.
         return new ConstantNameIntFilterBuilder(mFields);
      }

      /**
       * Removes all fields whith types are not the provided one
       *
       * @param which type of Field to keep
       * @return the builder with only the specified type fields
       */
      public ConstantNameFilterBuilder ofType(Class<?> which) {
         final Iterator<Field> fields = mFields.iterator();
         while (fields.hasNext()) {
            final Field f = fields.next();
            final Class<?> type = f.getType();
            // Types are compared by identity: int.class and Integer.class differ, and subclasses
            // of which are dropped.
            if (type != which) {
               if (DBG) {
                  Log.d(TAG, type.getSimpleName() + "!=" + which.getSimpleName());
               }
               fields.remove();
            }
         }
         return this;
      }

      /**
       * Removes all field's names not starting with prefix.
       *
       * @param prefix the names prefix to select
       * @return the builder with only the filtered fields
       */
      public ConstantNameFilterBuilder nameStartsWith(String prefix) {
         final Iterator<Field> fields = mFields.iterator();
         while (fields.hasNext()) {
            final Field f = fields.next();
            final String name = f.getName();
            // The match is case-sensitive; an empty prefix keeps every field.
            if (!name.startsWith(prefix)) {
               if (DBG)
                  Log.d(TAG, "!\"" + name + "\".startsWith(" + prefix + ")");
               fields.remove();
            }
         }
         return this;
      }

      public ConstantNamesObjects build(boolean append_values_to_names) {
         // Build the names map from the static fields
         final Map<Object, String> value2NameMap = new HashMap<Object, String>(mFields.size());
         for (Field f : mFields) {
            if (!f.isAccessible()) {
               f.setAccessible(true);
            }
            String name = f.getName();
            try {
               final Object value = f.get(null);
               if (value != null) {
                  if (DBG) {
                     Log.w(TAG, "Mapping: " + name + " - " + value);
                  }
                  // put returns the previous name, so when two fields share a value the later one
                  // read wins. getDeclaredFields has no guaranteed order, so which name survives
                  // is not fixed.
                  final String alreadyDeclared = value2NameMap.put(value, append_values_to_names ? (name+"("+value+")") : name);
                  if (alreadyDeclared != null) {
                     // there were 2 declarations of the same constant, this is not handled.
                     Log.w(TAG, "Duplicate for value: " + value + " - " + alreadyDeclared + " / " + name);
                  }
               } else {
                  Log.w(TAG, "Null value: " + name);
               }
            } catch (IllegalAccessException e) {
               Log.w(TAG, "Failed to read field " + name, e);
            } catch (IllegalArgumentException e) {
               Log.w(TAG, "Failed to read field " + name, e);
            }
         }
         if (value2NameMap.isEmpty()) {
            // The exception is only created to log the caller's stack trace; nothing is thrown.
            Log.w(TAG, "Empty name map", new Exception("Stacktrace"));
         }
         return new ConstantNamesObjects(value2NameMap);
      }

   }

   public static class ConstantNameIntFilterBuilder {
      private final List<Field> mFields;

      /**
       * Primitive types can be extracted using Field.getInt(), and
       * all wrapper class of number value use super class Number, which has method intValue()
       */
      private final static Map<Class<?>, IntExtractor> EXTRACTION_STRATEGY = new HashMap<Class<?>, IntExtractor>();

      static {
         // Only byte, short, char and int and their wrappers are mapped; long, float, double and
         // boolean fields are dropped by the constructor.
         final IntExtractor primitiveExtractor = new PrimitiveExtractor();
         final IntExtractor numberExtractor = new NumberExtractor();
         final IntExtractor charExtractor = new CharExtractor();

         EXTRACTION_STRATEGY.put(byte.class, primitiveExtractor);
         EXTRACTION_STRATEGY.put(Byte.class, numberExtractor);

         EXTRACTION_STRATEGY.put(short.class, primitiveExtractor);
         EXTRACTION_STRATEGY.put(Short.class, numberExtractor);

         // Character is not a Number, so the wrapper needs its own extractor; either char form
         // gives the code unit, so 'A' becomes 65.
         EXTRACTION_STRATEGY.put(char.class, primitiveExtractor);
         EXTRACTION_STRATEGY.put(Character.class, charExtractor);

         EXTRACTION_STRATEGY.put(int.class, primitiveExtractor);
         EXTRACTION_STRATEGY.put(Integer.class, numberExtractor);
      }

      private static interface IntExtractor {
         public int getIntValue(Field f) throws IllegalArgumentException, IllegalAccessException;
      }

      private static class NumberExtractor implements IntExtractor {
         public int getIntValue(Field f) throws IllegalArgumentException, IllegalAccessException {
            // intValue is exact for Byte, Short and Integer, the only wrappers mapped to this
            // extractor.
            final Object value = f.get(null);
            if (value == null) {
               throw new IllegalArgumentException("Null value: " + f.getName());
            }
            return ((Number)value).intValue();
         }
      }

      private static class PrimitiveExtractor implements IntExtractor {
         public int getIntValue(Field f) throws IllegalArgumentException, IllegalAccessException {
            // getInt widens byte, short and char to int.
            return f.getInt(null);
         }
      }

      private static class CharExtractor implements IntExtractor {
         public int getIntValue(Field f) throws IllegalArgumentException, IllegalAccessException {
            final Object value = f.get(null);
            if (value == null) {
               throw new IllegalArgumentException("Null value: " + f.getName());
            }
            return ((Character)value).charValue();
         }
      }

      // ensure creation only from this helper
      private ConstantNameIntFilterBuilder(List<Field> fields) {
         // Keeps a new list holding only types in EXTRACTION_STRATEGY, so the lookup in build()
         // never returns null.
         mFields = new ArrayList<Field>();
         for (Field f : fields) {
            if (EXTRACTION_STRATEGY.containsKey(f.getType())) {
               mFields.add(f);
            }
         }
      }

      public ConstantNameIntFilterBuilder nameStartsWith(String prefix) {
         final Iterator<Field> fields = mFields.iterator();
         while (fields.hasNext()) {
            final Field f = fields.next();
            final String name = f.getName();
            if (!name.startsWith(prefix)) {
               if (DBG)
                  Log.d(TAG, "!\"" + name + "\".startsWith(" + prefix + ")");
               fields.remove();
            }
         }
         return this;
      }

      public ConstantNamesInt build(boolean append_values_to_names) {
         // Build the names map from the static fields
         final SparseArray<String> value2NameMap = new SparseArray<String>(mFields.size());
         for (Field f : mFields) {
            if (!f.isAccessible()) {
               f.setAccessible(true);
            }
            String name = f.getName();
            try {
               int intValue = EXTRACTION_STRATEGY.get(f.getType()).getIntValue(f);
               if (DBG)
                  Log.w(TAG, "Mapping: " + name + " - " + intValue);
               // The duplicate check runs before any value suffix is added; the later field then
               // overwrites the earlier name.
               final String alreadyDeclared = value2NameMap.get(intValue);
               if (alreadyDeclared != null) {
                  // there were 2 declarations of the same constant, this is not handled.
                  Log.w(TAG, "Duplicate for value: " + intValue + " - " + alreadyDeclared + " / " + name);
               }
               if(append_values_to_names) {
                  name = name + "(" + intValue + ")";
               }
               value2NameMap.put(intValue, name);
            } catch (IllegalArgumentException e) {
               // raised for null wrapper values (numbers and characters); type mismatches shall not occur since we filtered by type previously (i.e only int compatible fields)
               Log.w(TAG, e);
            } catch (IllegalAccessException e) {
               Log.w(TAG, e);
            }
         }
         if (value2NameMap.size() == 0) {
            // The exception is only created to log the caller's stack trace; nothing is thrown.
            Log.w(TAG, "Empty name map", new Exception("Stacktrace"));
         }
         return new ConstantNamesInt(value2NameMap);
      }

   }

}
