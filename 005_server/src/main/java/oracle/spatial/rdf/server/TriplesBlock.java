/*
 * Turns three parsed triple atoms into an immutable three-position pattern of one SPARQL triple.
 * URIs and literals are resolved to canonical IDs through the context's maps, or kept as
 * non-existent named elements. Variables lose a leading "?", and sys context functions are wrapped
 * in an ID lookup expression. The constructor runs parseNodes, then determineType (which reads the
 * three elements to pick a Type), then checkRep, whose asserts run only when assertions are
 * enabled. Equality and hashing of a block combine its Type with each Element's type code,
 * case-insensitive name and canonical ID.
 */
package oracle.spatial.rdf.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper for triples appeared in a SPARQL query graph pattern
 * block.
 * <p>
 * A TriplesBlock contains 3 instances of the inner class Element.
 */
public class TriplesBlock {
   
   /**
    * Each constant names which positions are variables: the MISSING_ constants have exactly one
    * variable position, the EXACT_ constants exactly one constant position, and WILDCARD and EXACT
    * have all or none.
    */
   public enum Type {
      WILDCARD        ("?s ?p ?o"),
      EXACT           (" s  p  o"),
      
      MISSING_S       ("?s  p  o"),
      MISSING_P       (" s ?p  o"),
      MISSING_O       (" s  p ?o"),
      
      EXACT_S         (" s ?p ?o"),
      EXACT_P         ("?s  p ?o"),
      EXACT_O         ("?s ?p  o")
      ;
      
      /**
       * Returned by toString, so printing a Type shows its pattern, e.g. EXACT_P prints "?s  p ?o"
       * with "?" marking variable positions.
       */
      private String desc;
      
      private Type(String desc) {
         this.desc = desc;
      }

      public String toString() {
         return desc;
      }
   }
   
   /**
    * Matches a whole name that starts with "?" followed by non-whitespace; group 1 is the name
    * without the mark, so "?x" yields "x", and a name without "?" does not match at all.
    */
   private static final Pattern VAR_PATTERN = Pattern.compile("\\?(\\S+)");
   
   /**
    * Fixed in the constructor from which positions are variables; it is never recomputed.
    */
   private final Type type;
   
   private final Element subject;
   private final Element predicate;
   private final Element object;
   
   /**
    * Any node array whose length is not exactly three is rejected before parsing, which also keeps
    * the index in parseNodes inside the three-slot array.
    */
   public TriplesBlock(SimpleNode[] nodes, SQLGenContext context) {
      if (nodes.length != 3) throw new RuntimeException("ERROR - More than 3 nodes found for Triples Block");
      
      Element[] trips = parseNodes(nodes, context);
      subject   = trips[0];
      predicate = trips[1];
      object    = trips[2];
      // Must come after all three assignments because determineType reads the final elements.
      type      = determineType(subject, predicate, object);
      
      // checkRep always returns true, so a failure shows up as one of its inner assertion
      // messages; with assertions disabled the call is skipped entirely.
      assert checkRep(): "checkrep failed";
   }
   
   /**
    * Verifies that each position's variable-ness matches the computed type and that variables
    * carry names, while existing constants other than sys context functions carry none.
    */
   private boolean checkRep() {
      assert this.type != null: "null triple type";
      
      // Every case asserts that each position's variable-ness matches the type and that every
      // variable position carries a name.
      switch (this.type) {
         case WILDCARD:
            assert subject.isVariable()   : "subject element has incorrect type for wildcard type";
            assert predicate.isVariable() : "predicate element has incorrect type for wildcard type";
            assert object.isVariable()    : "object element has incorrect type for wildcard type";
            assert subject.getName()   != null: "subject name is null for wildcard type";
            assert predicate.getName() != null: "predicate name is null for wildcard type";
            assert object.getName()    != null: "object name is null for wildcard type";
            break;
            
         case EXACT:
            assert !subject.isVariable()   : "subject element has incorrect type for exact type";
            assert !predicate.isVariable() : "predicate element has incorrect type for exact type";
            assert !object.isVariable()    : "object element has incorrect type for exact type";
            // A constant position may still be non-existent, in which case it carries its source
            // text as name; a sys context function carries its expression as name; only an
            // existing URI or literal must have no name.
            assert !subject.exists()   || subject.getType()   == 7 || subject.getName()   == null : "subject name is not null for exact type";
            assert !predicate.exists() || predicate.getType() == 7 || predicate.getName() == null : "predicate name is not null for exact type";
            assert !object.exists()    || object.getType()    == 7 || object.getName()    == null : "object name is not null for exact type";
            break;
            
         case MISSING_S:
            assert subject.isVariable()   : "subject element has incorrect type for missing subject type";
            assert !predicate.isVariable(): "predicate element has incorrect type for missing subject type";
            assert !object.isVariable()   : "object element has incorrect type for missing subject type";
            assert subject.getName()   != null: "subject name is null for missing subject type";
            assert !predicate.exists() || predicate.getType() == 7 || predicate.getName() == null : "predicate name is not null for missing subject type";
            assert !object.exists() || object.getType() == 7 || object.getName()    == null : "object name is not null for missing subject type";
            break;
            
         case MISSING_P:
            assert !subject.isVariable()  : "subject element has incorrect type for missing predicate type";
            assert predicate.isVariable() : "predicate element has incorrect type for missing predicate type";
            assert !object.isVariable()   : "object element has incorrect type for missing predicate type";
            assert !subject.exists() || subject.getType() == 7 || subject.getName() == null : "subject name is not null for missing predicate type";
            assert predicate.getName() != null : "predicate name is null for missing predicate type";
            assert !object.exists() || object.getType() == 7 || object.getName() == null : "object name is not null for missing predicate type";
            break;
            
         case MISSING_O:
            assert !subject.isVariable()  : "subject element has incorrect type for missing object type";
            assert !predicate.isVariable(): "predicate element has incorrect type for missing object type";
            assert object.isVariable()    : "object element has incorrect type for missing object type";
            assert !subject.exists()   || subject.getType() == 7 || subject.getName()   == null : "subject name is not null for missing object type";
            assert !predicate.exists() || predicate.getType() == 7 || predicate.getName() == null : "predicate name is not null for missing object type";
            assert object.getName()   != null: "object name is null for missing object type";
            break;
            
         case EXACT_S:
            assert !subject.isVariable() : "subject element has incorrect type for exact subject type";
            assert predicate.isVariable()   : "predicate element has incorrect type for exact subject type";
            assert object.isVariable()      : "object element has incorrect type for exact subject type";
            assert !subject.exists() || subject.getType() == 7 || subject.getName() == null : "subject name is not null for exact subject type";
            assert predicate.getName()   != null : "predicate name is null for exact subject type";
            assert object.getName()      != null : "object name is null for exact subject type";
            break;
            
         case EXACT_P:
            assert subject.isVariable()   : "subject element has incorrect type for exact predicate type";
            assert !predicate.isVariable(): "predicate element has incorrect type for exact predicate type";
            assert object.isVariable()    : "object element has incorrect type for exact predicate type";
            assert subject.getName()   != null: "subject name is null for exact predicate type";
            assert !predicate.exists() || predicate.getType() == 7 || predicate.getName() == null: "predicate name is not null for exact predicate type";
            assert object.getName()    != null: "object name is null for exact predicate type";
            break;
            
         case EXACT_O:
            assert subject.isVariable()   : "subject element has incorrect type for exact object type";
            assert predicate.isVariable() : "predicate element has incorrect type for exact object type";
            assert !object.isVariable()   : "object element has incorrect type for exact object type";
            assert subject.getName()   != null: "subject name is null for exact object type";
            assert predicate.getName() != null: "predicate name is null for exact object type";
            assert !object.exists() || object.getType() == 7 || object.getName() == null: "object name is not null for exact object type";
            break;
            
         // All eight Type constants have cases above, so this is reached only by a constant that
         // lacks its own case.
         default:
            assert false : "unknown triple type found: "+type;

      }
      
      return true;
   }
   
   /**
    * Checks whether the atom is flagged as VPD translated, i.e. its
    * name is expected to hold a canonical ID.
    */
   private static boolean isVPDTranslated(ASTTripleAtom trip) {
      // Only the lowest flag bit is tested, so flags 3 gives true and flags 2 gives false.
      return (trip.flags & 1) != 0;
   }
   
   /**
    * The VPD path is tried first: a numeric name becomes a URI element with that ID. A non-numeric
    * name only prints a warning and falls through to the URImap lookup. There a non-numeric mapped
    * value throws instead of warning. With no usable mapping, the result is a non-existent element
    * that keeps the atom's type and trimmed name.
    */
   private static Element createURIElement(ASTTripleAtom sn, SQLGenContext context) {
      String name = sn.name.trim();
      
      if (isVPDTranslated(sn)) {
         try {
            return Element.createURI(Long.valueOf(name));
         }
         catch (NumberFormatException e) {
            String msg = String.format("Illegal canonical ID, '%s', found for VPD translated URI triple.  Should be a number.", name);
            System.out.printf("[%5s] %7s: %s\n","core","warning",msg);
         }
      }
      
      // Both tests are needed so a key mapped to null is handled like an absent key and yields a
      // non-existent element rather than an attempt to parse null.
      if (context.URImap.set.containsKey(name) && context.URImap.get(name) != null) {
         Long id;
         try {
            id = Long.valueOf(context.URImap.get(name));
         }
         catch (NumberFormatException e) {
            String msg = String.format("Illegal canonical ID, '%s', found in URImap for triple value '%s'. Should be a number.", context.URImap.get(name), name);
            throw new RuntimeException(msg);
         }
         
         return Element.createURI(id);
      }
      else return Element.createNonExistant(sn.type, name);
   }
   
   /**
    * Follows the same order as createURIElement: VPD flag, then map lookup, then non-existent
    * fallback. The difference is that literal maps are keyed by the atom object itself rather than
    * by its trimmed name, and the ID source depends on useExactValue.
    */
   private static Element createLiteralElement(ASTTripleAtom sn, SQLGenContext context) {
      String name = sn.name.trim();
      
      if (isVPDTranslated(sn)) {
         try {
            Long id = Long.valueOf(name);
            return Element.createLiteral(sn.type, id);
         }
         catch (NumberFormatException e) {
            String msg = String.format("Illegal canonical ID, '%s', found for VPD translated literal triple.  Should be a number.", name);
            System.out.printf("[%5s] %7s: %s\n","core","warning",msg);
         }
      }
      
      // Presence is tested in set alone, even when the ID is then read from setExact.
      if (context.litMap.set.containsKey(sn) && context.litMap.set.get(sn) != null) {
         Long id;
         try {
            // useExactValue selects setExact as the ID source; otherwise the ID comes from set,
            // the same map tested above.
            if (context.useExactValue){
               id = Long.valueOf((String) context.litMap.setExact.get(sn));
            } else {
               id = Long.valueOf((String) context.litMap.set.get(sn));
            }    
         }
         catch (NumberFormatException e) {
            // Reports whichever map value was actually parsed, chosen by the same useExactValue
            // test as above.
            String msg = String.format("Illegal canonical ID, '%s', found in listMap for triple value '%s'. Should be a number.", context.useExactValue? context.litMap.setExact.get(sn) : context.litMap.set.get(sn), name);
            throw new RuntimeException(msg);
         }
         return Element.createLiteral(sn.type, id);
      }
      else return Element.createNonExistant(sn.type, name);
   }
   
   /**
    * Converts the atoms in array order, so index 0 is the subject, 1 the predicate and 2 the
    * object. Any node that is not an ASTTripleAtom is rejected with IllegalArgumentException, and
    * any type code outside 0 to 7 is rejected with RuntimeException.
    */
   private static Element[] parseNodes(SimpleNode[] nodes, SQLGenContext context) {
      int i=0;
      Element[] trips = new Element[3];
      
      for (SimpleNode node : nodes) {
         if (!ASTTripleAtom.class.isInstance(node)) throw new IllegalArgumentException("Illegal triple element found: '"+node+"'");
         
         ASTTripleAtom sn = (ASTTripleAtom) node;
         // The trimmed name is used directly for variables and sys context functions; the URI and
         // literal helpers trim the atom name again themselves.
         String name = sn.name.trim();
         
         switch (sn.type) {
            // URI
            case 1:
               trips[i] = createURIElement(sn, context);
               break;
               
            // literal types
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               trips[i] = createLiteralElement(sn, context);
               break;
               
            // variable
            case 0:
            {
               // Get rid of init question mark if it exists
               Matcher m = VAR_PATTERN.matcher(name);
               // "?who" becomes "who" and "who" stays "who"; a name such as "? x" does not match
               // because of the space and is kept unchanged.
               if (m.matches()) name = m.group(1);
               
               trips[i] = Element.createVariable(name);
               break;
            }
            
            // sys context function
            case 7:
               // The trimmed name is passed as the argument inside the lookup expression built by
               // createSysContextFunction.
               trips[i] = Element.createSysContextFunction(name);
               break;
               
            default:
               throw new RuntimeException("Unrecognized type found for simple node: "+sn.type);
         }
         
         // The index moves only after the slot is filled; every failure above throws instead of
         // leaving a slot empty.
         i++;
      }
      
      return trips;
   }
   
   /**
    * Builds a three-bit mask with bit 1 for a constant subject, bit 2 for a constant predicate and
    * bit 4 for a constant object. For example, a variable subject with constant predicate and
    * object gives 2|4 = 6, which maps to MISSING_S, while only a constant subject gives 1, which
    * maps to EXACT_S.
    */
   private static Type determineType(Element subject, Element predicate, Element object) {
      byte type = 0;
      type |= (subject.isVariable())   ? 0 : 1;
      type |= (predicate.isVariable()) ? 0 : 2;
      type |= (object.isVariable())    ? 0 : 4;
      
      switch (type) {
         case 0: return Type.WILDCARD;
         case 7: return Type.EXACT;
         
         case 6: return Type.MISSING_S;
         case 5: return Type.MISSING_P;
         case 3: return Type.MISSING_O;
         
         case 1: return Type.EXACT_S;
         case 2: return Type.EXACT_P;
         case 4: return Type.EXACT_O;
         
         // Three bits allow only the values 0 to 7, all handled above, so this branch is not
         // reached; if it were, with assertions off it would return null.
         default:
            assert false: "invalid type computed: "+type+
                  "\n\t subject   is variable? "+subject.isVariable()  + 
                  "\n\t predicate is variable? "+predicate.isVariable()+ 
                  "\n\t object    is variable? "+object.isVariable();
            return null;
      }
   }
   
   @Override
   public String toString() {
      // Each element prints as its ID, its quoted name if non-existent, or its name for variables
      // and functions, followed by the three numeric type codes.
      return "Triples "+subject+" "+predicate+" "+object+"; types=["+subject.getType()+","+predicate.getType()+","+object.getType()+"]";
   }
   
   public Element getSubject() { return subject; }
   public Element getPredicate() { return predicate; }
   public Element getObject() { return object; }
   
   public Type getType() { return type; }
   
   @Override
   public boolean equals(Object obj) {
      // The Type is compared too, although it follows from the elements; it is a cheap first test
      // before the element comparisons.
      if (this == obj) return true;
      if (obj instanceof TriplesBlock) {
         TriplesBlock t = (TriplesBlock) obj;
         
         // All elements are critical in a triples block.
         return this.getType() == t.getType() && 
                this.getSubject().equals(t.getSubject()) && 
                this.getPredicate().equals(t.getPredicate()) && 
                this.getObject().equals(t.getObject());
      }
      return false;
   }
   
   @Override
   public int hashCode() {
      int result = 17;
      final int prime = 31;
      
      // Uses the enum's hash, which is stable within one run. It combines exactly the fields
      // compared in equals, so equal blocks get equal hashes.
      result = prime * result + this.getType().hashCode();
      result = prime * result + this.getSubject().hashCode();
      result = prime * result + this.getPredicate().hashCode();
      result = prime * result + this.getObject().hashCode();
      
      return result;
   }
   
   /**
    * One position of a triple. An existing URI or literal holds a canonical ID and no name; a
    * variable, a sys context function or a non-existent value holds a name and no ID.
    */
   public static class Element {
      private final int type;
      private final String name;
      private final Long id;
      private final boolean nonExistant;
      
      /**
       * Computed once from the outer class's assertion setting; every Element assert is ORed with
       * it, so Element checks fire only when TriplesBlock assertions are enabled.
       */
      private static final boolean assertionsOff = ! TriplesBlock.class.desiredAssertionStatus();
      
      private Element(int type, String name, Long id, boolean nonExistant) {
         this.type         = type;
         this.name         = name;
         this.id           = id;
         this.nonExistant  = nonExistant;
         
         // Validates every instance at creation; since each factory goes through this constructor,
         // no Element bypasses the checks.
         assert assertionsOff || checkRep() : "fail";
      }
      
      /**
       * Three rules: name and ID are never both null; variables, sys context functions and
       * non-existent elements need a name; existing elements of any other type need an ID.
       */
      private boolean checkRep() {
         assert assertionsOff || name != null || id != null: "Can not have name and canonical ID of a " +
                                             "TriplesBlock Element be null";
         assert ((type != 0)       && 
                 (! nonExistant)   && 
                 (type != 7)) || 
                 assertionsOff || name != null : "Null name given to element that is a " +
                                                 "variable, sys context function, or is non-existant";
         
         assert assertionsOff ||
                 (type == 0     || 
                 nonExistant    || 
                 type == 7) || 
                 id   != null : "Null canonical ID given to element that is not a variable, not a sys context function, and exists";
                 
         return true;
      }
      
      /**
       * Only type code 0 counts as a variable; non-existent elements and sys context functions are
       * constants for determineType.
       */
      public boolean isVariable() { return type == 0; }
      public boolean exists() { return !nonExistant; }
      
      public int getType() { return type; }
      public String getName() { return name; }
      public Long getCanonicalID() { return id; }
      
      public static Element createVariable(String name) {
         return new Element(0, name, null, false);
      }
      
      /**
       * Type code 1 with only an ID, so getName returns null for an existing URI.
       */
      public static Element createURI(long id) {
         return new Element(1, null, id, false);
      }
      
      /**
       * Accepts only literal codes 2 to 6; the type is kept so literals of different codes with
       * the same ID stay unequal.
       */
      public static Element createLiteral(int type, long id) {
         assert assertionsOff || type == 2 || 
                                 type == 3 || 
                                 type == 4 || 
                                 type == 5 || 
                                 type == 6 : "Can not create a literal TriplesBlock element with the non-literal type: "+type;
         return new Element(type, null, id, false);
      }

      /**
       * For expression "x" the stored name is "mdsys.rdf_apis.get_object_id(x)", and the ID stays
       * null.
       */
      public static Element createSysContextFunction(String expression) {
         return new Element(7, 
                            String.format("mdsys.rdf_apis.get_object_id(%s)", expression), 
                            null, 
                            false);
      }
      
      /**
       * The given type code is kept, so an unresolved literal still reports its literal code; the
       * callers here pass the atom's URI or literal code.
       */
      public static Element createNonExistant(int type, String name) {
         return new Element(type, name, null, true);
      }
      
      @Override
      public String toString() {
         // Checked before the type switch because a non-existent element has no ID, and
         // getCanonicalID().toString() would throw a NullPointerException.
         if (nonExistant) return String.format("\"%s\"", getName());
         
         switch (type) {
            // variable, sys context function
            case 0:
            case 7:
               return getName();
               
            // URI and literal types
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               return getCanonicalID().toString();
               
            // The factories create existing elements only with codes 0 to 7, so this branch serves
            // only as a guard that falls back to the name.
            default:
               assert assertionsOff : "TriplesBlock element of unrecognized type found: "+type;
               return getName();
         }
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) return true;
         if (obj instanceof Element) {
            Element e = (Element) obj;
            
            // These nested ternaries are because a canonical ID may be null.
            // Because the name only valid if the ID isn't available, it also
            // may be null.
            // 
            // We still need to compare equality, so we do these if-a-then-b-else-c
            // comparisons to check object reference and value equality - 
            // but the method will only be called if the value is non-null.
            
            boolean nameEquals = this.getName() == e.getName() ? true : 
                          this.getName() != null ? this.getName().equalsIgnoreCase(e.getName()) : false;
            
            // The reference test covers both IDs being null; if only this ID is null the result is
            // false, and if only the other is null, Long.equals returns false.
            boolean idEquals   = this.getCanonicalID() == e.getCanonicalID() ? true : 
                                 this.getCanonicalID() != null ? this.getCanonicalID().equals(e.getCanonicalID()) : false;
            
            // The type code must match as well, so a URI and a literal sharing an ID, or two
            // literal codes with the same ID, are unequal.
            return this.getType() == e.getType() && nameEquals && idEquals;
         }
         
         return false;
      }

      @Override
      public int hashCode() {
         int result = 17;
         final int prime = 31;
         
         result = prime * result + this.getType();
         
         // A canonical ID may be null and, because the name is only
         // valid if the ID isn't available, the name may be null too.
         // The name is lower-cased to match the case-insensitive equals.
         result = prime * result + (this.getName() == null ? 0 : this.getName().toLowerCase().hashCode());
         // Follows the same null rules as equals, so two elements with both IDs null add the same
         // zero term.
         result = prime * result + (this.getCanonicalID() == null ? 0 : this.getCanonicalID().hashCode());
         
         return result;
      }
   }
}
