/*
 * Splits a character stream into tokens for the parser, one token per getNextToken call, taking
 * the longest match and, when two matches are equally long, the lower kind number. Each call marks
 * the token start with BeginToken and runs the literal scanner first. That scanner is the
 * jjMoveStringLiteralDfa chain, which narrows a bit set of candidate fixed-text kinds one
 * character at a time and treats upper- and lowercase letters alike. Every path through it ends in
 * jjMoveNfa_0, which rescans from the token start with a set-of-states automaton for the pattern
 * kinds and reconciles its result with the literal one. The shared fields jjmatchedKind and
 * jjmatchedPos carry the best match between these stages, and the returned character count lets
 * getNextToken push back whatever was read past the match. jjFillToken then builds the Token, and
 * the jjtoToken and jjtoSpecial tables decide whether a kind is returned, chained as a special
 * token onto the next returned token, or dropped.
 */
package oracle.spatial.rdf.server;

import java.io.IOException;
import java.io.PrintStream;

/**
 * All scanning state lives in instance fields (the stream, the current character, the state sets
 * and the match so far), so an instance works on one stream at a time and ReInit points it at
 * another.
 */
public class sparqlParseTokenManager implements sparqlParseConstants
{
  /**
   * Public and replaceable at any time through setDebugStream; it starts as System.out.
   */
  public  PrintStream debugStream = System.out;
  public  void setDebugStream(PrintStream ds) { debugStream = ds; }
/**
 * Records kind as the match ending at index pos and returns pos + 1, the number of characters a
 * scanner step reports as consumed; for example pos 2 reports 3 characters.
 */
private final int jjStopAtPos(int pos, int kind)
{
   jjmatchedKind = kind;
   jjmatchedPos = pos;
   return pos + 1;
}
/**
 * Dispatches on the first character of a token. Single-character kinds are recorded at position 0
 * and handed straight to the NFA. Characters that may begin a longer literal pass a candidate set
 * to jjMoveStringLiteralDfa1_0, where bit k of active0 stands for kind k and bit k of active1 for
 * kind 64 + k. Each uppercase letter passes the same set as its lowercase twin, so the literal
 * keywords match in either case.
 */
private final int jjMoveStringLiteralDfa0_0()
{
   switch(curChar)
   {
      // Codes 9, 10, 13 and 32 (tab, line feed, carriage return, space) become kinds 2, 3, 4 and
      // 1, which jjtoSkip marks as skipped; the NFA still runs in case a lower kind of the same
      // length applies.
      case 9:
         jjmatchedKind = 2;
         return jjMoveNfa_0(0, 0);
      case 10:
         jjmatchedKind = 3;
         return jjMoveNfa_0(0, 0);
      case 13:
         jjmatchedKind = 4;
         return jjMoveNfa_0(0, 0);
      case 32:
         jjmatchedKind = 1;
         return jjMoveNfa_0(0, 0);
      // Code 33 alone is kind 64. The mask 0x400000000000000L is bit 58, so if the next character
      // is code 61, jjMoveStringLiteralDfa1_0 replaces this with the two-character kind 58.
      case 33:
         jjmatchedKind = 64;
         return jjMoveStringLiteralDfa1_0(0x400000000000000L, 0x0L);
      // Code 38 has no single-character kind, so jjmatchedKind stays at the no-match value; it
      // becomes a token only if the next character fulfils active1 bit 12 (kind 76).
      case 38:
         return jjMoveStringLiteralDfa1_0(0x0L, 0x1000L);
      case 40:
         jjmatchedKind = 73;
         return jjMoveNfa_0(0, 0);
      case 41:
         jjmatchedKind = 74;
         return jjMoveNfa_0(0, 0);
      case 42:
         jjmatchedKind = 65;
         return jjMoveNfa_0(0, 0);
      case 43:
         jjmatchedKind = 56;
         return jjMoveNfa_0(0, 0);
      case 44:
         jjmatchedKind = 72;
         return jjMoveNfa_0(0, 0);
      case 45:
         jjmatchedKind = 57;
         return jjMoveNfa_0(0, 0);
      case 46:
         jjmatchedKind = 69;
         return jjMoveNfa_0(0, 0);
      case 47:
         jjmatchedKind = 66;
         return jjMoveNfa_0(0, 0);
      case 58:
         jjmatchedKind = 67;
         return jjMoveNfa_0(0, 0);
      case 59:
         jjmatchedKind = 71;
         return jjMoveNfa_0(0, 0);
      // Codes 60 and 62 work like code 33: a one-character kind is recorded now, and bit 59 or bit
      // 60 is offered as the two-character candidate completed by code 61.
      case 60:
         jjmatchedKind = 62;
         return jjMoveStringLiteralDfa1_0(0x800000000000000L, 0x0L);
      case 61:
         jjmatchedKind = 61;
         return jjMoveNfa_0(0, 0);
      case 62:
         jjmatchedKind = 63;
         return jjMoveStringLiteralDfa1_0(0x1000000000000000L, 0x0L);
      // Letters record no kind yet; the mask lists every kind whose spelling starts with this
      // letter, for example 0x10800L keeps kinds 11 and 16 alive.
      case 65:
         return jjMoveStringLiteralDfa1_0(0x10800L, 0x0L);
      case 66:
         return jjMoveStringLiteralDfa1_0(0x8002040L, 0x0L);
      case 67:
         return jjMoveStringLiteralDfa1_0(0x200L, 0x0L);
      case 68:
         return jjMoveStringLiteralDfa1_0(0x60400L, 0x0L);
      case 70:
         return jjMoveStringLiteralDfa1_0(0x4100000L, 0x0L);
      case 71:
         return jjMoveStringLiteralDfa1_0(0x800000L, 0x0L);
      case 76:
         return jjMoveStringLiteralDfa1_0(0x4000L, 0x0L);
      case 78:
         return jjMoveStringLiteralDfa1_0(0x200000L, 0x0L);
      case 79:
         return jjMoveStringLiteralDfa1_0(0x1009000L, 0x0L);
      case 80:
         return jjMoveStringLiteralDfa1_0(0x80L, 0x0L);
      case 82:
         return jjMoveStringLiteralDfa1_0(0x40080000L, 0x0L);
      case 83:
         return jjMoveStringLiteralDfa1_0(0x100L, 0x0L);
      case 85:
         return jjMoveStringLiteralDfa1_0(0x2000000L, 0x0L);
      case 87:
         return jjMoveStringLiteralDfa1_0(0x400000L, 0x0L);
      // Codes 94 and 124 set no kind of their own; they pass active1 bits 13 and 11, so only a
      // doubled character forms kind 77 or 75.
      case 94:
         return jjMoveStringLiteralDfa1_0(0x0L, 0x2000L);
      // Unlike uppercase 65, lowercase 97 alone also forms kind 32 and records it at position 0
      // before looking further. That single letter followed by a space ends as kind 32 unless the
      // NFA finds a longer match or a lower kind of the same length.
      case 97:
         jjmatchedKind = 32;
         return jjMoveStringLiteralDfa1_0(0x10800L, 0x0L);
      case 98:
         return jjMoveStringLiteralDfa1_0(0x8002040L, 0x0L);
      case 99:
         return jjMoveStringLiteralDfa1_0(0x200L, 0x0L);
      case 100:
         return jjMoveStringLiteralDfa1_0(0x60400L, 0x0L);
      case 102:
         return jjMoveStringLiteralDfa1_0(0x4100000L, 0x0L);
      case 103:
         return jjMoveStringLiteralDfa1_0(0x800000L, 0x0L);
      case 108:
         return jjMoveStringLiteralDfa1_0(0x4000L, 0x0L);
      case 110:
         return jjMoveStringLiteralDfa1_0(0x200000L, 0x0L);
      case 111:
         return jjMoveStringLiteralDfa1_0(0x1009000L, 0x0L);
      case 112:
         return jjMoveStringLiteralDfa1_0(0x80L, 0x0L);
      case 114:
         return jjMoveStringLiteralDfa1_0(0x40080000L, 0x0L);
      case 115:
         return jjMoveStringLiteralDfa1_0(0x100L, 0x0L);
      case 117:
         return jjMoveStringLiteralDfa1_0(0x2000000L, 0x0L);
      case 119:
         return jjMoveStringLiteralDfa1_0(0x400000L, 0x0L);
      case 123:
         jjmatchedKind = 68;
         return jjMoveNfa_0(0, 0);
      case 124:
         return jjMoveStringLiteralDfa1_0(0x0L, 0x800L);
      case 125:
         jjmatchedKind = 70;
         return jjMoveNfa_0(0, 0);
      // Any other first character, such as a digit, code 34 or code 63, is left entirely to the
      // NFA with no literal match recorded.
      default :
         return jjMoveNfa_0(0, 0);
   }
}
/**
 * Reads the second character; on end of input, the one character read so far goes to the NFA as
 * position 0. Two-character symbol kinds are completed here only if the first character put their
 * bit in active0 or active1. Keyword letters move on to jjMoveStringLiteralDfa2_0 with a mask of
 * the kinds that allow this letter second, and the old set travels along so the next step can
 * intersect them.
 */
private final int jjMoveStringLiteralDfa1_0(long active0, long active1)
{
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(0, 0);
   }
   switch(curChar)
   {
      case 38:
         // A match recorded here at position 1 overwrites any one-character kind from the first
         // step, because the longer match wins.
         if ((active1 & 0x1000L) != 0L)
         {
            jjmatchedKind = 76;
            jjmatchedPos = 1;
         }
         break;
      // Code 61 can complete three kinds. The else-if checks bit 58, then 59, then 60, but only
      // one of them can be set, because codes 33, 60 and 62 each put a single one of those bits in
      // active0.
      case 61:
         if ((active0 & 0x400000000000000L) != 0L)
         {
            jjmatchedKind = 58;
            jjmatchedPos = 1;
         }
         else if ((active0 & 0x800000000000000L) != 0L)
         {
            jjmatchedKind = 59;
            jjmatchedPos = 1;
         }
         else if ((active0 & 0x1000000000000000L) != 0L)
         {
            jjmatchedKind = 60;
            jjmatchedPos = 1;
         }
         break;
      case 65:
         // Passing active0 unchanged as the old set lets the next step keep only kinds allowed by
         // both letters; for example, first letter 97 (0x10800L) and second letter 83 (0x10800L)
         // keep both kinds 11 and 16.
         return jjMoveStringLiteralDfa2_0(active0, 0x200040L, active1, 0L);
      case 69:
         return jjMoveStringLiteralDfa2_0(active0, 0x400a0500L, active1, 0L);
      case 70:
         return jjMoveStringLiteralDfa2_0(active0, 0x8000L, active1, 0L);
      case 72:
         return jjMoveStringLiteralDfa2_0(active0, 0x400000L, active1, 0L);
      case 73:
         return jjMoveStringLiteralDfa2_0(active0, 0x4044000L, active1, 0L);
      case 78:
         return jjMoveStringLiteralDfa2_0(active0, 0x2000000L, active1, 0L);
      case 79:
         return jjMoveStringLiteralDfa2_0(active0, 0x8000200L, active1, 0L);
      case 80:
         return jjMoveStringLiteralDfa2_0(active0, 0x1000000L, active1, 0L);
      case 82:
         return jjMoveStringLiteralDfa2_0(active0, 0x901080L, active1, 0L);
      case 83:
         return jjMoveStringLiteralDfa2_0(active0, 0x10800L, active1, 0L);
      // Kind 13 is the only two-letter keyword: bit 13 is carried only by the first-letter mask
      // for codes 66 and 98 (0x8002040L), so input 98 then 121 ends here as kind 13 at position 1.
      case 89:
         if ((active0 & 0x2000L) != 0L)
         {
            jjmatchedKind = 13;
            jjmatchedPos = 1;
         }
         break;
      case 94:
         if ((active1 & 0x2000L) != 0L)
         {
            jjmatchedKind = 77;
            jjmatchedPos = 1;
         }
         break;
      case 97:
         return jjMoveStringLiteralDfa2_0(active0, 0x200040L, active1, 0L);
      case 101:
         return jjMoveStringLiteralDfa2_0(active0, 0x400a0500L, active1, 0L);
      case 102:
         return jjMoveStringLiteralDfa2_0(active0, 0x8000L, active1, 0L);
      case 104:
         return jjMoveStringLiteralDfa2_0(active0, 0x400000L, active1, 0L);
      case 105:
         return jjMoveStringLiteralDfa2_0(active0, 0x4044000L, active1, 0L);
      case 110:
         return jjMoveStringLiteralDfa2_0(active0, 0x2000000L, active1, 0L);
      case 111:
         return jjMoveStringLiteralDfa2_0(active0, 0x8000200L, active1, 0L);
      case 112:
         return jjMoveStringLiteralDfa2_0(active0, 0x1000000L, active1, 0L);
      case 114:
         return jjMoveStringLiteralDfa2_0(active0, 0x901080L, active1, 0L);
      case 115:
         return jjMoveStringLiteralDfa2_0(active0, 0x10800L, active1, 0L);
      case 121:
         if ((active0 & 0x2000L) != 0L)
         {
            jjmatchedKind = 13;
            jjmatchedPos = 1;
         }
         break;
      case 124:
         if ((active1 & 0x800L) != 0L)
         {
            jjmatchedKind = 75;
            jjmatchedPos = 1;
         }
         break;
      default :
         break;
   }
   // Every case that does not go deeper falls through to here with position 1, meaning two
   // characters were read; the NFA then decides whether a longer match or a lower kind number of
   // equal length replaces the literal one.
   return jjMoveNfa_0(0, 1);
}
/**
 * Keeps only the candidates that both the earlier step and this character allow. If none survive,
 * the literal scan stops and the NFA takes over with the two characters read so far. From here on
 * only active0 matters, because every kind of 64 or above ends by the second character, and the
 * caller always passes 0 as active1.
 */
private final int jjMoveStringLiteralDfa2_0(long old0, long active0, long old1, long active1)
{
   if (((active0 &= old0) | (active1 &= old1)) == 0L)
      return jjMoveNfa_0(0, 1);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(0, 1);
   }
   switch(curChar)
   {
      case 65:
         return jjMoveStringLiteralDfa3_0(active0, 0x800000L);
      case 67:
         // Completing a kind at position 2 means three characters. For example, input 97, 83, 67
         // gives kind 16; it overwrites the kind 32 that the first letter recorded, since the
         // longer match wins.
         if ((active0 & 0x10000L) != 0L)
         {
            jjmatchedKind = 16;
            jjmatchedPos = 2;
         }
         break;
      case 68:
         return jjMoveStringLiteralDfa3_0(active0, 0x81000L);
      case 69:
         return jjMoveStringLiteralDfa3_0(active0, 0x400080L);
      case 70:
         return jjMoveStringLiteralDfa3_0(active0, 0x8000L);
      case 71:
         return jjMoveStringLiteralDfa3_0(active0, 0x40000000L);
      case 73:
         return jjMoveStringLiteralDfa3_0(active0, 0x2000000L);
      case 75:
         // Input 97, 83, 75 ends as kind 11 at position 2 the same way; these branches break
         // rather than recurse because no kind in their mask is longer.
         if ((active0 & 0x800L) != 0L)
         {
            jjmatchedKind = 11;
            jjmatchedPos = 2;
         }
         break;
      case 76:
         return jjMoveStringLiteralDfa3_0(active0, 0x4000100L);
      case 77:
         return jjMoveStringLiteralDfa3_0(active0, 0x204000L);
      case 78:
         return jjMoveStringLiteralDfa3_0(active0, 0x200L);
      case 79:
         return jjMoveStringLiteralDfa3_0(active0, 0x100000L);
      case 83:
         return jjMoveStringLiteralDfa3_0(active0, 0x60440L);
      case 84:
         return jjMoveStringLiteralDfa3_0(active0, 0x1000000L);
      case 85:
         return jjMoveStringLiteralDfa3_0(active0, 0x8000000L);
      case 97:
         return jjMoveStringLiteralDfa3_0(active0, 0x800000L);
      case 99:
         if ((active0 & 0x10000L) != 0L)
         {
            jjmatchedKind = 16;
            jjmatchedPos = 2;
         }
         break;
      case 100:
         return jjMoveStringLiteralDfa3_0(active0, 0x81000L);
      case 101:
         return jjMoveStringLiteralDfa3_0(active0, 0x400080L);
      case 102:
         return jjMoveStringLiteralDfa3_0(active0, 0x8000L);
      case 103:
         return jjMoveStringLiteralDfa3_0(active0, 0x40000000L);
      case 105:
         return jjMoveStringLiteralDfa3_0(active0, 0x2000000L);
      case 107:
         if ((active0 & 0x800L) != 0L)
         {
            jjmatchedKind = 11;
            jjmatchedPos = 2;
         }
         break;
      case 108:
         return jjMoveStringLiteralDfa3_0(active0, 0x4000100L);
      case 109:
         return jjMoveStringLiteralDfa3_0(active0, 0x204000L);
      case 110:
         return jjMoveStringLiteralDfa3_0(active0, 0x200L);
      case 111:
         return jjMoveStringLiteralDfa3_0(active0, 0x100000L);
      case 115:
         return jjMoveStringLiteralDfa3_0(active0, 0x60440L);
      case 116:
         return jjMoveStringLiteralDfa3_0(active0, 0x1000000L);
      case 117:
         return jjMoveStringLiteralDfa3_0(active0, 0x8000000L);
      default :
         break;
   }
   return jjMoveNfa_0(0, 2);
}
/**
 * Same narrowing for the fourth character (index 3). Some cases both record a completed kind and
 * continue, so a shorter keyword is remembered while a longer keyword sharing its prefix is still
 * tried.
 */
private final int jjMoveStringLiteralDfa3_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 2);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(0, 2);
   }
   switch(curChar)
   {
      case 67:
         if ((active0 & 0x20000L) != 0L)
         {
            jjmatchedKind = 17;
            jjmatchedPos = 3;
         }
         // Recursing after recording kind 17 is harmless: if bit 10 did not survive, the next
         // step's intersection is empty and it hands over to the NFA at position 3 with kind 17
         // still recorded.
         return jjMoveStringLiteralDfa4_0(active0, 0x400L);
      case 69:
         if ((active0 & 0x40L) != 0L)
         {
            jjmatchedKind = 6;
            jjmatchedPos = 3;
         }
         // With code 69 or 101, kind 6 can be completed at position 3 while the mask 0x40201100L
         // keeps four longer candidates (kinds 8, 12, 21 and 30) going.
         return jjMoveStringLiteralDfa4_0(active0, 0x40201100L);
      case 70:
         return jjMoveStringLiteralDfa4_0(active0, 0x80L);
      case 73:
         return jjMoveStringLiteralDfa4_0(active0, 0x1004000L);
      case 77:
         if ((active0 & 0x100000L) != 0L)
         {
            jjmatchedKind = 20;
            jjmatchedPos = 3;
         }
         break;
      case 78:
         return jjMoveStringLiteralDfa4_0(active0, 0x8000000L);
      case 79:
         return jjMoveStringLiteralDfa4_0(active0, 0x2000000L);
      case 80:
         return jjMoveStringLiteralDfa4_0(active0, 0x800000L);
      case 82:
         return jjMoveStringLiteralDfa4_0(active0, 0x400000L);
      case 83:
         return jjMoveStringLiteralDfa4_0(active0, 0x8200L);
      case 84:
         return jjMoveStringLiteralDfa4_0(active0, 0x4040000L);
      case 85:
         return jjMoveStringLiteralDfa4_0(active0, 0x80000L);
      case 99:
         if ((active0 & 0x20000L) != 0L)
         {
            jjmatchedKind = 17;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 0x400L);
      case 101:
         if ((active0 & 0x40L) != 0L)
         {
            jjmatchedKind = 6;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 0x40201100L);
      case 102:
         return jjMoveStringLiteralDfa4_0(active0, 0x80L);
      case 105:
         return jjMoveStringLiteralDfa4_0(active0, 0x1004000L);
      case 109:
         if ((active0 & 0x100000L) != 0L)
         {
            jjmatchedKind = 20;
            jjmatchedPos = 3;
         }
         break;
      case 110:
         return jjMoveStringLiteralDfa4_0(active0, 0x8000000L);
      case 111:
         return jjMoveStringLiteralDfa4_0(active0, 0x2000000L);
      case 112:
         return jjMoveStringLiteralDfa4_0(active0, 0x800000L);
      case 114:
         return jjMoveStringLiteralDfa4_0(active0, 0x400000L);
      case 115:
         return jjMoveStringLiteralDfa4_0(active0, 0x8200L);
      case 116:
         return jjMoveStringLiteralDfa4_0(active0, 0x4040000L);
      case 117:
         return jjMoveStringLiteralDfa4_0(active0, 0x80000L);
      default :
         break;
   }
   return jjMoveNfa_0(0, 3);
}
/**
 * Fifth character (index 4). As before, the intersection with old0 drops every kind that an
 * earlier letter ruled out, and end of input hands the four characters read so far to the NFA at
 * position 3.
 */
private final int jjMoveStringLiteralDfa4_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 3);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(0, 3);
   }
   switch(curChar)
   {
      case 67:
         return jjMoveStringLiteralDfa5_0(active0, 0x80100L);
      // The else-if checks bit 21 before bit 27, so if both survived, the lower kind number would
      // be the one recorded.
      case 68:
         if ((active0 & 0x200000L) != 0L)
         {
            jjmatchedKind = 21;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x8000000L) != 0L)
         {
            jjmatchedKind = 27;
            jjmatchedPos = 4;
         }
         break;
      case 69:
         if ((active0 & 0x400000L) != 0L)
         {
            jjmatchedKind = 22;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 0x4008000L);
      case 72:
         if ((active0 & 0x800000L) != 0L)
         {
            jjmatchedKind = 23;
            jjmatchedPos = 4;
         }
         break;
      case 73:
         return jjMoveStringLiteralDfa5_0(active0, 0x40080L);
      case 78:
         if ((active0 & 0x2000000L) != 0L)
         {
            jjmatchedKind = 25;
            jjmatchedPos = 4;
         }
         break;
      case 79:
         return jjMoveStringLiteralDfa5_0(active0, 0x1000000L);
      case 82:
         // Codes 82 and 114 can end kind 12 here and still offer bit 10 one more step on; codes 84
         // and 116 do the same for kind 14 and bit 9.
         if ((active0 & 0x1000L) != 0L)
         {
            jjmatchedKind = 12;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 0x400L);
      case 84:
         if ((active0 & 0x4000L) != 0L)
         {
            jjmatchedKind = 14;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 0x200L);
      case 88:
         if ((active0 & 0x40000000L) != 0L)
         {
            jjmatchedKind = 30;
            jjmatchedPos = 4;
         }
         break;
      case 99:
         return jjMoveStringLiteralDfa5_0(active0, 0x80100L);
      case 100:
         if ((active0 & 0x200000L) != 0L)
         {
            jjmatchedKind = 21;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x8000000L) != 0L)
         {
            jjmatchedKind = 27;
            jjmatchedPos = 4;
         }
         break;
      case 101:
         if ((active0 & 0x400000L) != 0L)
         {
            jjmatchedKind = 22;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 0x4008000L);
      case 104:
         if ((active0 & 0x800000L) != 0L)
         {
            jjmatchedKind = 23;
            jjmatchedPos = 4;
         }
         break;
      case 105:
         return jjMoveStringLiteralDfa5_0(active0, 0x40080L);
      case 110:
         if ((active0 & 0x2000000L) != 0L)
         {
            jjmatchedKind = 25;
            jjmatchedPos = 4;
         }
         break;
      case 111:
         return jjMoveStringLiteralDfa5_0(active0, 0x1000000L);
      case 114:
         if ((active0 & 0x1000L) != 0L)
         {
            jjmatchedKind = 12;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 0x400L);
      case 116:
         if ((active0 & 0x4000L) != 0L)
         {
            jjmatchedKind = 14;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 0x200L);
      case 120:
         if ((active0 & 0x40000000L) != 0L)
         {
            jjmatchedKind = 30;
            jjmatchedPos = 4;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(0, 4);
}
/**
 * Sixth character (index 5); the same intersect, read and dispatch pattern, with end of input
 * returning to the NFA at position 4.
 */
private final int jjMoveStringLiteralDfa5_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 4);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(0, 4);
   }
   switch(curChar)
   {
      case 69:
         return jjMoveStringLiteralDfa6_0(active0, 0x80000L);
      case 73:
         return jjMoveStringLiteralDfa6_0(active0, 0x400L);
      case 78:
         return jjMoveStringLiteralDfa6_0(active0, 0x1040000L);
      case 82:
         if ((active0 & 0x4000000L) != 0L)
         {
            jjmatchedKind = 26;
            jjmatchedPos = 5;
         }
         return jjMoveStringLiteralDfa6_0(active0, 0x200L);
      // Code 84 or 116 can end kind 8 or kind 15; the else-if gives bit 8 precedence, and no
      // longer candidate continues from this letter.
      case 84:
         if ((active0 & 0x100L) != 0L)
         {
            jjmatchedKind = 8;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x8000L) != 0L)
         {
            jjmatchedKind = 15;
            jjmatchedPos = 5;
         }
         break;
      case 88:
         if ((active0 & 0x80L) != 0L)
         {
            jjmatchedKind = 7;
            jjmatchedPos = 5;
         }
         break;
      case 101:
         return jjMoveStringLiteralDfa6_0(active0, 0x80000L);
      case 105:
         return jjMoveStringLiteralDfa6_0(active0, 0x400L);
      case 110:
         return jjMoveStringLiteralDfa6_0(active0, 0x1040000L);
      case 114:
         if ((active0 & 0x4000000L) != 0L)
         {
            jjmatchedKind = 26;
            jjmatchedPos = 5;
         }
         return jjMoveStringLiteralDfa6_0(active0, 0x200L);
      case 116:
         if ((active0 & 0x100L) != 0L)
         {
            jjmatchedKind = 8;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x8000L) != 0L)
         {
            jjmatchedKind = 15;
            jjmatchedPos = 5;
         }
         break;
      case 120:
         if ((active0 & 0x80L) != 0L)
         {
            jjmatchedKind = 7;
            jjmatchedPos = 5;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(0, 5);
}
/**
 * Seventh character (index 6). Only kinds 9, 10, 18, 19 and 24 are long enough to reach this step,
 * so the switch is short.
 */
private final int jjMoveStringLiteralDfa6_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 5);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(0, 5);
   }
   switch(curChar)
   {
      case 65:
         return jjMoveStringLiteralDfa7_0(active0, 0x1000000L);
      case 66:
         return jjMoveStringLiteralDfa7_0(active0, 0x400L);
      case 67:
         return jjMoveStringLiteralDfa7_0(active0, 0x40000L);
      case 68:
         if ((active0 & 0x80000L) != 0L)
         {
            jjmatchedKind = 19;
            jjmatchedPos = 6;
         }
         break;
      case 85:
         return jjMoveStringLiteralDfa7_0(active0, 0x200L);
      case 97:
         return jjMoveStringLiteralDfa7_0(active0, 0x1000000L);
      case 98:
         return jjMoveStringLiteralDfa7_0(active0, 0x400L);
      case 99:
         return jjMoveStringLiteralDfa7_0(active0, 0x40000L);
      case 100:
         if ((active0 & 0x80000L) != 0L)
         {
            jjmatchedKind = 19;
            jjmatchedPos = 6;
         }
         break;
      case 117:
         return jjMoveStringLiteralDfa7_0(active0, 0x200L);
      default :
         break;
   }
   return jjMoveNfa_0(0, 6);
}
/**
 * Eighth character (index 7); kinds 10, 18 and 24 can end here, and only bit 9 continues to a
 * ninth character.
 */
private final int jjMoveStringLiteralDfa7_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 6);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(0, 6);
   }
   switch(curChar)
   {
      case 67:
         return jjMoveStringLiteralDfa8_0(active0, 0x200L);
      case 69:
         if ((active0 & 0x400L) != 0L)
         {
            jjmatchedKind = 10;
            jjmatchedPos = 7;
         }
         break;
      case 76:
         if ((active0 & 0x1000000L) != 0L)
         {
            jjmatchedKind = 24;
            jjmatchedPos = 7;
         }
         break;
      case 84:
         if ((active0 & 0x40000L) != 0L)
         {
            jjmatchedKind = 18;
            jjmatchedPos = 7;
         }
         break;
      case 99:
         return jjMoveStringLiteralDfa8_0(active0, 0x200L);
      case 101:
         if ((active0 & 0x400L) != 0L)
         {
            jjmatchedKind = 10;
            jjmatchedPos = 7;
         }
         break;
      case 108:
         if ((active0 & 0x1000000L) != 0L)
         {
            jjmatchedKind = 24;
            jjmatchedPos = 7;
         }
         break;
      case 116:
         if ((active0 & 0x40000L) != 0L)
         {
            jjmatchedKind = 18;
            jjmatchedPos = 7;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(0, 7);
}
/**
 * Ninth and last literal step: only bit 9 can still be alive, and code 84 or 116 completes kind 9
 * at position 8. Example: codes 67, 79, 78, 83, 84, 82, 85, 67, 84 pass through every step and end
 * as kind 9. With no deeper method, every outcome goes to the NFA.
 */
private final int jjMoveStringLiteralDfa8_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 7);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(0, 7);
   }
   switch(curChar)
   {
      case 84:
         if ((active0 & 0x200L) != 0L)
         {
            jjmatchedKind = 9;
            jjmatchedPos = 8;
         }
         break;
      case 116:
         if ((active0 & 0x200L) != 0L)
         {
            jjmatchedKind = 9;
            jjmatchedPos = 8;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(0, 8);
}
/**
 * Queues state for the next character at most once per step: jjrounds[state] holds the round in
 * which the state was last queued, and equality with jjround means it is already in the set.
 * Without this check, looping states such as 23 could be added repeatedly and overflow jjstateSet.
 */
private final void jjCheckNAdd(int state)
{
   if (jjrounds[state] != jjround)
   {
      jjstateSet[jjnewStateCnt++] = state;
      jjrounds[state] = jjround;
   }
}
/**
 * Appends jjnextStates[start] through jjnextStates[end] inclusive, with no duplicate check; the
 * do-while always adds at least one entry, so start must not exceed end. Example: jjAddStates(12,
 * 13) adds states 43 and 73.
 */
private final void jjAddStates(int start, int end)
{
   do {
      jjstateSet[jjnewStateCnt++] = jjnextStates[start];
   } while (start++ != end);
}
/**
 * Shorthand for queuing two states with the duplicate check, used for a looping state together
 * with its exit state, such as 23 and 24.
 */
private final void jjCheckNAddTwoStates(int state1, int state2)
{
   jjCheckNAdd(state1);
   jjCheckNAdd(state2);
}
/**
 * Same inclusive range as jjAddStates, but each entry goes through the duplicate check; for
 * example jjCheckNAddStates(9, 11) queues states 157, 158 and 159.
 */
private final void jjCheckNAddStates(int start, int end)
{
   do {
      jjCheckNAdd(jjnextStates[start]);
   } while (start++ != end);
}
/**
 * Queues the two consecutive entries jjnextStates[start] and jjnextStates[start + 1], each with
 * the duplicate check.
 */
private final void jjCheckNAddStates(int start)
{
   jjCheckNAdd(jjnextStates[start]);
   jjCheckNAdd(jjnextStates[start + 1]);
}
/**
 * Each of these sets is four longs, 256 bits: bit n & 63 of element n >> 6 stands for value n. The
 * jjCanMove methods index them either by the low byte of a character (i2, l2) or by its high byte
 * (i1, l1).
 */
static final long[] jjbitVec0 = {
   0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec1 = {
   0xfffe7000fffffff6L, 0xffffffffffffffffL, 0xffffffffffffffffL, 0x5e00000000ffffffL
};
static final long[] jjbitVec3 = {
   0x0L, 0x0L, 0x0L, 0xff7fffffff7fffffL
};
static final long[] jjbitVec4 = {
   0x0L, 0xbfff000000000000L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec5 = {
   0x3000L, 0xffff000000000000L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec6 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffL, 0x0L
};
static final long[] jjbitVec7 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffL
};
static final long[] jjbitVec8 = {
   0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec9 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffff00000000ffffL
};
static final long[] jjbitVec10 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0x3fffffffffffffffL
};
static final long[] jjbitVec11 = {
   0x0L, 0x0L, 0x80000000000000L, 0xff7fffffff7fffffL
};
static final long[] jjbitVec12 = {
   0xffffffffffffffffL, 0xbfffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec13 = {
   0x8000000000003000L, 0xffff000000000001L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
/**
 * Runs the pattern automaton from startState over the input starting at the token's first
 * character, tracking a set of live states per character and recording the longest accepted kind
 * in jjmatchedKind and jjmatchedPos. curPos on entry is the index of the last character the
 * literal scan read. The result is the number of characters the stream has advanced past the token
 * start, which getNextToken uses to push back the surplus.
 */
private final int jjMoveNfa_0(int startState, int curPos)
{
   // remember the literal match so far and rescan the input from the token start
   int strKind = jjmatchedKind;
   int strPos = jjmatchedPos;
   int seenUpto;
   // seenUpto is the number of characters the literal scan consumed; backing up all of them puts
   // the stream at the token start, so the next readChar returns the token's first character
   // again.
   input_stream.backup(seenUpto = curPos + 1);
   // Re-reading a character that was already read once is not expected to fail, so a failure is
   // thrown as an Error instead of being treated as end of input.
   try { curChar = input_stream.readChar(); }
   catch(IOException e) { throw new Error("Internal Error"); }
   curPos = 0;
   int startsAt = 0;
   // jjstateSet is used as two halves of 310 entries. The states being processed sit between
   // startsAt and i, and successors are appended at jjnewStateCnt. Starting the append point at
   // 310 puts the first successors in the upper half, while the single start state sits at index
   // 0.
   jjnewStateCnt = 310;
   int i = 1;
   jjstateSet[0] = startState;
   // kind holds the lowest kind accepted at the current character; 0x7fffffff means none yet, and
   // each test of the form kind > k before assigning k keeps the smaller number.
   int kind = 0x7fffffff;
   for (;;)
   {
      // Each new character starts a new round for jjCheckNAdd's duplicate check. When the counter
      // reaches 0x7fffffff, ReInitRounds resets it and every stamp, so no stale stamp can equal
      // the new round.
      if (++jjround == 0x7fffffff)
         ReInitRounds();
      // For codes below 64, l has only the bit for curChar, so each test (mask & l) != 0 asks
      // whether curChar is in that state's set; for example code 48 gives l = 1L << 48.
      if (curChar < 64)
      {
         long l = 1L << curChar;
         do
         {
            // Pops states from the current half until i reaches startsAt. Each case tests curChar
            // and queues successor states, which are processed at the next character.
            switch(jjstateSet[--i])
            {
               // State 0 is the token start. The else-if chain sends the first character into one
               // family of patterns: a character in bits 48 to 57 (kind 40 at once, plus states
               // 299, 300, 301, 306 and 307 from jjnextStates[0..4]), code 43 or 45, code 34, 46,
               // 58, 60, 35 (kind 5) or 63.
               case 0:
                  if ((0x3ff000000000000L & l) != 0L)
                  {
                     if (kind > 40)
                        kind = 40;
                     jjCheckNAddStates(0, 4);
                  }
                  else if ((0x280000000000L & l) != 0L)
                     jjCheckNAddStates(5, 8);
                  else if (curChar == 34)
                     jjCheckNAddStates(9, 11);
                  else if (curChar == 46)
                     jjCheckNAdd(152);
                  else if (curChar == 58)
                     jjAddStates(12, 13);
                  else if (curChar == 60)
                     jjAddStates(14, 15);
                  else if (curChar == 35)
                  {
                     if (kind > 5)
                        kind = 5;
                     jjCheckNAddStates(16, 18);
                  }
                  else if (curChar == 63)
                     jjAddStates(19, 20);
                  // This is a separate if rather than part of the chain, so a leading code 48
                  // follows both the kind-40 path and the path through states 149 and 150 in
                  // parallel.
                  if (curChar == 48)
                     jjstateSet[jjnewStateCnt++] = 149;
                  break;
               // State 1 continues a kind-5 run that began at code 35. Its mask has bits 10 and 13
               // cleared, so any code below 64 except 10 and 13 extends the run; it then requeues
               // states 1, 2 and 4 from jjnextStates[16..18].
               case 1:
                  if ((0xffffffffffffdbffL & l) == 0L)
                     break;
                  if (kind > 5)
                     kind = 5;
                  jjCheckNAddStates(16, 18);
                  break;
               // State 2 accepts code 10 or 13 (mask 0x2400L) as the end of a kind-5 run. State 4
               // takes code 13 and queues state 3, which accepts a following 10, so the pair 13,
               // 10 gives a longer match than 13 alone.
               case 2:
                  if ((0x2400L & l) != 0L && kind > 5)
                     kind = 5;
                  break;
               case 3:
                  if (curChar == 10 && kind > 5)
                     kind = 5;
                  break;
               case 4:
                  if (curChar == 13)
                     jjstateSet[jjnewStateCnt++] = 3;
                  break;
               // States 21 to 38 handle a run opened by code 60. State 23 loops on any code below
               // 64 except 32 and 62 (the bits its mask clears), and state 24 accepts kind 33 on
               // code 62.
               case 21:
                  if (curChar == 60)
                     jjAddStates(14, 15);
                  break;
               case 23:
                  if ((0xbffffffeffffffffL & l) != 0L)
                     jjCheckNAddTwoStates(23, 24);
                  break;
               case 24:
                  if (curChar == 62 && kind > 33)
                     kind = 33;
                  break;
               // Each state in this group takes one character from the 0x3ff000000000000L set (or,
               // from 64 to 127, the 0x7e0000007eL set) and passes to the next. After code 117,
               // states 27 to 30 need four such characters; after code 85, states 32 to 38 and
               // then 30 need eight. Either way the run returns to states 23 and 24.
               case 27:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 28;
                  break;
               case 28:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 29;
                  break;
               case 29:
               case 38:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(30);
                  break;
               case 30:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(23, 24);
                  break;
               case 32:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 33;
                  break;
               case 33:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 34;
                  break;
               case 34:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 35;
                  break;
               case 35:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 36;
                  break;
               case 36:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 37;
                  break;
               case 37:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 38;
                  break;
               // States 40 to 42 extend a run that state 0 began from a letter. Reaching state 42
               // and then code 58 enters states 43 and 73, the same ones a leading code 58 enters
               // directly, so the part before code 58 is optional for kind 34.
               case 40:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddStates(21, 23);
                  break;
               case 41:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjCheckNAdd(42);
                  break;
               case 42:
                  if (curChar == 58)
                     jjAddStates(12, 13);
                  break;
               // States 43 and 78 accept kind 34 and queue states 44, 45 and 46 from
               // jjnextStates[24..26]; 44 keeps the run going, 45 accepts at its last character,
               // and 46 starts an escape.
               case 43:
               case 78:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 34)
                     kind = 34;
                  jjCheckNAddStates(24, 26);
                  break;
               case 44:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddStates(24, 26);
                  break;
               // Bit 46 is in state 44's mask 0x3ff600000000000L but not in state 45's
               // 0x3ff200000000000L, so code 46 may appear inside a kind-34 run but kind 34 is
               // never accepted right after it.
               case 45:
                  if ((0x3ff200000000000L & l) != 0L && kind > 34)
                     kind = 34;
                  break;
               // The same four- and eight-character sequences as states 27 to 38, here for escapes
               // inside kind 34: states 48 to 59 return to states 44 to 46 through state 51, and
               // states 61 to 72 accept kind 34 directly at state 64.
               case 48:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 49;
                  break;
               case 49:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 50;
                  break;
               case 50:
               case 59:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(51);
                  break;
               case 51:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(24, 26);
                  break;
               case 53:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 54;
                  break;
               case 54:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 55;
                  break;
               case 55:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 56;
                  break;
               case 56:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 57;
                  break;
               case 57:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 58;
                  break;
               case 58:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 59;
                  break;
               case 61:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 62;
                  break;
               case 62:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 63;
                  break;
               case 63:
               case 72:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(64);
                  break;
               case 64:
                  if ((0x3ff000000000000L & l) != 0L && kind > 34)
                     kind = 34;
                  break;
               case 66:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 67;
                  break;
               // States 75 to 86 let a kind-34 run begin with a sequence after code 92; state 78
               // accepts kind 34 when the four or eight characters are complete.
               case 67:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 68;
                  break;
               case 68:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 69;
                  break;
               case 69:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 70;
                  break;
               case 70:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 71;
                  break;
               case 71:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 72;
                  break;
               case 75:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 76;
                  break;
               case 76:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 77;
                  break;
               case 77:
               case 86:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(78);
                  break;
               case 80:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 81;
                  break;
               case 81:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 82;
                  break;
               case 82:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 83;
                  break;
               case 83:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 84;
                  break;
               case 84:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 85;
                  break;
               case 85:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 86;
                  break;
               // States 89 to 100 feed escapes back into the optional part before code 58 (states
               // 40, 41, 87), and states 102 to 113 end such an escape at state 42.
               case 89:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 90;
                  break;
               case 90:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 91;
                  break;
               case 91:
               case 100:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(92);
                  break;
               case 92:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(21, 23);
                  break;
               case 94:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 95;
                  break;
               case 95:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 96;
                  break;
               case 96:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 97;
                  break;
               case 97:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 98;
                  break;
               case 98:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 99;
                  break;
               case 99:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 100;
                  break;
               case 102:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 103;
                  break;
               case 103:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 104;
                  break;
               case 104:
               case 113:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(105);
                  break;
               case 105:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(42);
                  break;
               case 107:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 108;
                  break;
               case 108:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 109;
                  break;
               case 109:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 110;
                  break;
               case 110:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 111;
                  break;
               case 111:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 112;
                  break;
               case 112:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 113;
                  break;
               // Code 63 queues states 115 and 131 from jjnextStates[19..20]. States 115, 116 and
               // 122 accept kind 35 and loop through 116 and 117, so kind 35 needs at least one
               // character after code 63.
               case 114:
                  if (curChar == 63)
                     jjAddStates(19, 20);
                  break;
               case 115:
               case 116:
               case 122:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 35)
                     kind = 35;
                  jjCheckNAddTwoStates(116, 117);
                  break;
               // Escape sequences for kind 35: states 118 to 130 follow code 92 in the middle of
               // the run, and 132 to 143 follow it at the first position; all of them end in state
               // 122.
               case 119:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 120;
                  break;
               case 120:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 121;
                  break;
               case 121:
               case 130:
               case 135:
               case 143:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(122);
                  break;
               case 124:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 125;
                  break;
               case 125:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 126;
                  break;
               case 126:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 127;
                  break;
               case 127:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 128;
                  break;
               case 128:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 129;
                  break;
               case 129:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 130;
                  break;
               case 133:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 134;
                  break;
               case 134:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 135;
                  break;
               case 137:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 138;
                  break;
               case 138:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 139;
                  break;
               case 139:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 140;
                  break;
               case 140:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 141;
                  break;
               case 141:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 142;
                  break;
               case 142:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 143;
                  break;
               // After code 64 (state 145), state 147 accepts kind 36 and loops. State 146 takes
               // code 45 and requeues 147, so each code 45 must be followed by a character from
               // 147's set before kind 36 is accepted again.
               case 146:
                  if (curChar == 45)
                     jjCheckNAdd(147);
                  break;
               case 147:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 36)
                     kind = 36;
                  jjCheckNAddTwoStates(146, 147);
                  break;
               // Code 48 followed by code 88 or 120 (the two bits of the mask 0x100000001000000L)
               // enters state 150, which accepts kind 40 for every further character in its set.
               case 148:
                  if (curChar == 48)
                     jjstateSet[jjnewStateCnt++] = 149;
                  break;
               case 150:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 40)
                     kind = 40;
                  jjstateSet[jjnewStateCnt++] = 150;
                  break;
               // A run starting with code 46 accepts kind 44 in state 152. State 153 allows a code
               // 69 or 101 part that enters states 154 and 155; 154 takes an optional code 43 or
               // 45, and 155 accepts kind 44 again on each following character.
               case 151:
                  if (curChar == 46)
                     jjCheckNAdd(152);
                  break;
               case 152:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 44)
                     kind = 44;
                  jjCheckNAddTwoStates(152, 153);
                  break;
               case 154:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(155);
                  break;
               case 155:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 44)
                     kind = 44;
                  jjCheckNAdd(155);
                  break;
               // Code 34 opens a kind-46 run: state 157 takes ordinary characters, 158 accepts
               // kind 46 on a closing code 34, and 159 starts an escape. Each step queues all
               // three again from jjnextStates[9..11].
               case 156:
                  if (curChar == 34)
                     jjCheckNAddStates(9, 11);
                  break;
               case 157:
                  if ((0xfffffffbffffdbffL & l) != 0L)
                     jjCheckNAddStates(9, 11);
                  break;
               case 158:
                  if (curChar == 34 && kind > 46)
                     kind = 46;
                  break;
               // State 160 takes a single escape character from its masks and rejoins states 157
               // to 159; states 161 to 173 take the four- and eight-character sequences after code
               // 117 or 85 and rejoin through state 165.
               case 160:
                  if ((0x8400000000L & l) != 0L)
                     jjCheckNAddStates(9, 11);
                  break;
               case 162:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 163;
                  break;
               case 163:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 164;
                  break;
               case 164:
               case 173:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(165);
                  break;
               case 165:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(9, 11);
                  break;
               case 167:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 168;
                  break;
               case 168:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 169;
                  break;
               case 169:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 170;
                  break;
               case 170:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 171;
                  break;
               case 171:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 172;
                  break;
               case 172:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 173;
                  break;
               // States 174 to 176 are the kind-55 counterparts of 43 to 45: same masks, with
               // jjnextStates[27..29] queuing 175, 176 and 177. States 178 to 203 carry its escape
               // sequences, ending in 182 to continue or 195 to accept.
               case 175:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddStates(27, 29);
                  break;
               case 176:
                  if ((0x3ff200000000000L & l) != 0L && kind > 55)
                     kind = 55;
                  break;
               case 179:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 180;
                  break;
               case 180:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 181;
                  break;
               case 181:
               case 190:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(182);
                  break;
               case 182:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(27, 29);
                  break;
               case 184:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 185;
                  break;
               case 185:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 186;
                  break;
               case 186:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 187;
                  break;
               case 187:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 188;
                  break;
               case 188:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 189;
                  break;
               case 189:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 190;
                  break;
               case 192:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 193;
                  break;
               case 193:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 194;
                  break;
               case 194:
               case 203:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(195);
                  break;
               case 195:
                  if ((0x3ff000000000000L & l) != 0L && kind > 55)
                     kind = 55;
                  break;
               case 197:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 198;
                  break;
               case 198:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 199;
                  break;
               case 199:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 200;
                  break;
               case 200:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 201;
                  break;
               case 201:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 202;
                  break;
               case 202:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 203;
                  break;
               // States 252 to 263 complete an escape that starts the prefix run (back to
               // jjnextStates[30..33] = 40, 41, 42, 87), and states 265 to 276 complete one that
               // starts a kind-55 run, accepting in state 268.
               case 252:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 253;
                  break;
               case 253:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 254;
                  break;
               case 254:
               case 263:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(255);
                  break;
               case 255:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(30, 33);
                  break;
               case 257:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 258;
                  break;
               case 258:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 259;
                  break;
               case 259:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 260;
                  break;
               case 260:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 261;
                  break;
               case 261:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 262;
                  break;
               case 262:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 263;
                  break;
               case 265:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 266;
                  break;
               case 266:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 267;
                  break;
               case 267:
               case 276:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(268);
                  break;
               case 268:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 55)
                     kind = 55;
                  jjCheckNAddStates(27, 29);
                  break;
               case 270:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 271;
                  break;
               case 271:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 272;
                  break;
               case 272:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 273;
                  break;
               case 273:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 274;
                  break;
               case 274:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 275;
                  break;
               case 275:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 276;
                  break;
               // A leading code 43 or 45 queues states 278, 279, 282 and 287 from
               // jjnextStates[5..8]. State 278 loops with kind 39, states 279 to 281 are the
               // code-48 variant of states 148 to 150 with kind 39, and 282 onward accept kind 43.
               case 277:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAddStates(5, 8);
                  break;
               case 278:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 39)
                     kind = 39;
                  jjCheckNAdd(278);
                  break;
               case 279:
                  if (curChar == 48)
                     jjstateSet[jjnewStateCnt++] = 280;
                  break;
               case 281:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 39)
                     kind = 39;
                  jjstateSet[jjnewStateCnt++] = 281;
                  break;
               case 282:
                  if (curChar == 46)
                     jjCheckNAdd(283);
                  break;
               case 283:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 43)
                     kind = 43;
                  jjCheckNAddTwoStates(283, 284);
                  break;
               case 285:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(286);
                  break;
               case 286:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 43)
                     kind = 43;
                  jjCheckNAdd(286);
                  break;
               // State 287 branches to 288, 289, 294 and 295 (jjnextStates[34..37]): 288 loops,
               // 289 accepts kind 43 on code 46, and 294 and 295 require the code 69 or 101 part
               // before states 296 and 297 accept kind 43.
               case 287:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(34, 37);
                  break;
               case 288:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(288, 289);
                  break;
               case 289:
                  if (curChar != 46)
                     break;
                  if (kind > 43)
                     kind = 43;
                  jjCheckNAddTwoStates(290, 291);
                  break;
               case 290:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 43)
                     kind = 43;
                  jjCheckNAddTwoStates(290, 291);
                  break;
               case 292:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(293);
                  break;
               case 293:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 43)
                     kind = 43;
                  jjCheckNAdd(293);
                  break;
               case 294:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(294, 295);
                  break;
               case 296:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(297);
                  break;
               case 297:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 43)
                     kind = 43;
                  jjCheckNAdd(297);
                  break;
               // States 298 to 309 are the unsigned counterparts reached from state 0: 299 loops
               // with kind 40, and 300 to 309 accept kind 44 after code 46 or after the code 69 or
               // 101 part.
               case 298:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 40)
                     kind = 40;
                  jjCheckNAddStates(0, 4);
                  break;
               case 299:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 40)
                     kind = 40;
                  jjCheckNAdd(299);
                  break;
               case 300:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(300, 301);
                  break;
               case 301:
                  if (curChar != 46)
                     break;
                  if (kind > 44)
                     kind = 44;
                  jjCheckNAddTwoStates(302, 303);
                  break;
               case 302:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 44)
                     kind = 44;
                  jjCheckNAddTwoStates(302, 303);
                  break;
               case 304:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(305);
                  break;
               case 305:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 44)
                     kind = 44;
                  jjCheckNAdd(305);
                  break;
               case 306:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(306, 307);
                  break;
               case 308:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(309);
                  break;
               case 309:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 44)
                     kind = 44;
                  jjCheckNAdd(309);
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else if (curChar < 128)
      {
         // For codes 64 to 127, curChar & 077 maps the code onto bits 0 to 63 of a second set of
         // masks; for example code 97 gives 1L << 33.
         long l = 1L << (curChar & 077);
         do
         {
            switch(jjstateSet[--i])
            {
               // Here several independent ifs run for the same first character. A letter can start
               // the prefix run (states 40, 41, 42, 87) and a kind-55 run, and can also enter one
               // of the fixed chains below, all at once; the longest match and then the lowest
               // kind decides later. Code 92 queues 251, 256, 264 and 269, and code 64 queues 145.
               case 0:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddStates(30, 33);
                  else if (curChar == 92)
                     jjAddStates(38, 41);
                  else if (curChar == 64)
                     jjCheckNAdd(145);
                  if ((0x7fffffe07fffffeL & l) != 0L)
                  {
                     if (kind > 55)
                        kind = 55;
                     jjCheckNAddStates(27, 29);
                  }
                  // These masks each hold two bits 32 apart, which in this range are a capital
                  // letter and its lowercase form, so the fixed chains that accept kinds 28, 29
                  // and 31 are case-insensitive like the literal scanner.
                  if ((0x100000001000L & l) != 0L)
                     jjAddStates(42, 43);
                  else if ((0x8000000080000L & l) != 0L)
                     jjAddStates(44, 45);
                  else if ((0x20000000200L & l) != 0L)
                     jjAddStates(46, 49);
                  else if ((0x4000000040L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 19;
                  else if ((0x10000000100000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 15;
                  else if ((0x1000000010L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 11;
                  break;
               // From 64 to 127, a kind-5 run continues on every character without a test.
               case 1:
                  if (kind > 5)
                     kind = 5;
                  jjAddStates(16, 18);
                  break;
               // States 5 to 12 form a chain read backwards: each checks one letter and queues the
               // next lower-numbered state. State 0 enters at 11, so the first letter plus states
               // 11 down to 5 means eight characters before kind 28 is accepted.
               case 5:
                  if ((0x2000000020L & l) != 0L && kind > 28)
                     kind = 28;
                  break;
               case 6:
                  if ((0x1000000010000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 5;
                  break;
               case 7:
                  if ((0x200000002000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 6;
                  break;
               case 8:
                  if ((0x10000000100000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 7;
                  break;
               case 9:
                  if ((0x200000002L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 8;
                  break;
               case 10:
                  if ((0x10000000100000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 9;
                  break;
               case 11:
                  if ((0x200000002L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 10;
                  break;
               case 12:
                  if ((0x1000000010L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 11;
                  break;
               // State 13 accepts kind 31 and is reached two ways: through 15 and 14 (four
               // characters counting the first) or through 19, 18 and 17 (five characters);
               // jjCheckNAdd keeps both routes from queuing it twice.
               case 13:
                  if ((0x2000000020L & l) != 0L && kind > 31)
                     kind = 31;
                  break;
               case 14:
                  if ((0x20000000200000L & l) != 0L)
                     jjCheckNAdd(13);
                  break;
               case 15:
                  if ((0x4000000040000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 14;
                  break;
               case 16:
                  if ((0x10000000100000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 15;
                  break;
               case 17:
                  if ((0x8000000080000L & l) != 0L)
                     jjCheckNAdd(13);
                  break;
               case 18:
                  if ((0x100000001000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 17;
                  break;
               case 19:
                  if ((0x200000002L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 18;
                  break;
               case 20:
                  if ((0x4000000040L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 19;
                  break;
               // State 22 is the first character after code 60. From 64 to 127, state 23 continues
               // without a test, so only codes below 64 and characters above 127 can stop the run.
               case 22:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(23, 24);
                  break;
               case 23:
                  jjCheckNAddTwoStates(23, 24);
                  break;
               case 25:
                  if (curChar == 92)
                     jjAddStates(50, 51);
                  break;
               case 26:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 27;
                  break;
               case 27:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 28;
                  break;
               case 28:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 29;
                  break;
               case 29:
               case 38:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(30);
                  break;
               case 30:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddTwoStates(23, 24);
                  break;
               case 31:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 32;
                  break;
               case 32:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 33;
                  break;
               case 33:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 34;
                  break;
               case 34:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 35;
                  break;
               case 35:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 36;
                  break;
               case 36:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 37;
                  break;
               case 37:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 38;
                  break;
               case 39:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddStates(30, 33);
                  break;
               case 40:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddStates(21, 23);
                  break;
               case 41:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(42);
                  break;
               case 43:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 34)
                     kind = 34;
                  jjCheckNAddStates(24, 26);
                  break;
               case 44:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddStates(24, 26);
                  break;
               case 45:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 34)
                     kind = 34;
                  break;
               case 46:
                  if (curChar == 92)
                     jjAddStates(52, 55);
                  break;
               case 47:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 48;
                  break;
               case 48:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 49;
                  break;
               case 49:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 50;
                  break;
               case 50:
               case 59:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(51);
                  break;
               case 51:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(24, 26);
                  break;
               case 52:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 53;
                  break;
               case 53:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 54;
                  break;
               case 54:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 55;
                  break;
               case 55:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 56;
                  break;
               case 56:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 57;
                  break;
               case 57:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 58;
                  break;
               case 58:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 59;
                  break;
               case 60:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 61;
                  break;
               case 61:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 62;
                  break;
               case 62:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 63;
                  break;
               case 63:
               case 72:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(64);
                  break;
               case 64:
                  if ((0x7e0000007eL & l) != 0L && kind > 34)
                     kind = 34;
                  break;
               case 65:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 66;
                  break;
               case 66:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 67;
                  break;
               case 67:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 68;
                  break;
               case 68:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 69;
                  break;
               case 69:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 70;
                  break;
               case 70:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 71;
                  break;
               case 71:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 72;
                  break;
               case 73:
                  if (curChar == 92)
                     jjAddStates(56, 57);
                  break;
               case 74:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 75;
                  break;
               case 75:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 76;
                  break;
               case 76:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 77;
                  break;
               case 77:
               case 86:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(78);
                  break;
               case 78:
                  if ((0x7e0000007eL & l) == 0L)
                     break;
                  if (kind > 34)
                     kind = 34;
                  jjCheckNAddStates(24, 26);
                  break;
               case 79:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 80;
                  break;
               case 80:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 81;
                  break;
               case 81:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 82;
                  break;
               case 82:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 83;
                  break;
               case 83:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 84;
                  break;
               case 84:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 85;
                  break;
               case 85:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 86;
                  break;
               case 87:
                  if (curChar == 92)
                     jjAddStates(58, 61);
                  break;
               case 88:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 89;
                  break;
               case 89:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 90;
                  break;
               case 90:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 91;
                  break;
               case 91:
               case 100:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(92);
                  break;
               case 92:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(21, 23);
                  break;
               case 93:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 94;
                  break;
               case 94:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 95;
                  break;
               case 95:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 96;
                  break;
               case 96:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 97;
                  break;
               case 97:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 98;
                  break;
               case 98:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 99;
                  break;
               case 99:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 100;
                  break;
               case 101:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 102;
                  break;
               case 102:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 103;
                  break;
               case 103:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 104;
                  break;
               case 104:
               case 113:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(105);
                  break;
               case 105:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(42);
                  break;
               case 106:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 107;
                  break;
               case 107:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 108;
                  break;
               case 108:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 109;
                  break;
               case 109:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 110;
                  break;
               case 110:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 111;
                  break;
               case 111:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 112;
                  break;
               case 112:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 113;
                  break;
               // Kind-35 states accept here with the same mask as the first character of the
               // prefix run, so the character set for kind 35 matches that run's start.
               case 115:
               case 116:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 35)
                     kind = 35;
                  jjCheckNAddTwoStates(116, 117);
                  break;
               case 117:
                  if (curChar == 92)
                     jjAddStates(62, 63);
                  break;
               case 118:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 119;
                  break;
               case 119:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 120;
                  break;
               case 120:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 121;
                  break;
               case 121:
               case 130:
               case 135:
               // The states that end a four- or eight-character sequence converge on state 122,
               // which both accepts kind 35 and rejoins the loop through 116 and 117.
               case 143:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(122);
                  break;
               case 122:
                  if ((0x7e0000007eL & l) == 0L)
                     break;
                  if (kind > 35)
                     kind = 35;
                  jjCheckNAddTwoStates(116, 117);
                  break;
               case 123:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 124;
                  break;
               case 124:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 125;
                  break;
               case 125:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 126;
                  break;
               case 126:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 127;
                  break;
               case 127:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 128;
                  break;
               case 128:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 129;
                  break;
               case 129:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 130;
                  break;
               case 131:
                  if (curChar == 92)
                     jjAddStates(64, 65);
                  break;
               case 132:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 133;
                  break;
               case 133:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 134;
                  break;
               case 134:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 135;
                  break;
               case 136:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 137;
                  break;
               case 137:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 138;
                  break;
               case 138:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 139;
                  break;
               case 139:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 140;
                  break;
               case 140:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 141;
                  break;
               case 141:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 142;
                  break;
               case 142:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 143;
                  break;
               // State 145 needs a character in mask 0x7fffffe07fffffeL to accept kind 36. Because
               // state 147 uses the same mask, code 45 is the only extra character a kind-36 run
               // allows.
               case 144:
                  if (curChar == 64)
                     jjCheckNAdd(145);
                  break;
               case 145:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 36)
                     kind = 36;
                  jjCheckNAddTwoStates(145, 146);
                  break;
               case 147:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 36)
                     kind = 36;
                  jjCheckNAddTwoStates(146, 147);
                  break;
               case 149:
                  if ((0x100000001000000L & l) != 0L)
                     jjCheckNAdd(150);
                  break;
               case 150:
                  if ((0x7e0000007eL & l) == 0L)
                     break;
                  if (kind > 40)
                     kind = 40;
                  jjCheckNAdd(150);
                  break;
               case 153:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(66, 67);
                  break;
               // From 64 to 127, the kind-46 body excludes only the code whose bit is cleared in
               // 0xffffffffefffffffL (bit 28, code 92), which is handled by state 159 as an escape
               // instead.
               case 157:
                  if ((0xffffffffefffffffL & l) != 0L)
                     jjCheckNAddStates(9, 11);
                  break;
               case 159:
                  if (curChar == 92)
                     jjAddStates(68, 70);
                  break;
               case 160:
                  if ((0x14404410000000L & l) != 0L)
                     jjCheckNAddStates(9, 11);
                  break;
               case 161:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 162;
                  break;
               case 162:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 163;
                  break;
               case 163:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 164;
                  break;
               case 164:
               case 173:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(165);
                  break;
               case 165:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(9, 11);
                  break;
               case 166:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 167;
                  break;
               case 167:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 168;
                  break;
               case 168:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 169;
                  break;
               case 169:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 170;
                  break;
               case 170:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 171;
                  break;
               case 171:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 172;
                  break;
               case 172:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 173;
                  break;
               case 174:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 55)
                     kind = 55;
                  jjCheckNAddStates(27, 29);
                  break;
               case 175:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddStates(27, 29);
                  break;
               case 176:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 55)
                     kind = 55;
                  break;
               case 177:
                  if (curChar == 92)
                     jjAddStates(71, 74);
                  break;
               case 178:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 179;
                  break;
               case 179:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 180;
                  break;
               case 180:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 181;
                  break;
               case 181:
               case 190:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(182);
                  break;
               case 182:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(27, 29);
                  break;
               case 183:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 184;
                  break;
               case 184:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 185;
                  break;
               case 185:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 186;
                  break;
               case 186:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 187;
                  break;
               case 187:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 188;
                  break;
               case 188:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 189;
                  break;
               case 189:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 190;
                  break;
               case 191:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 192;
                  break;
               case 192:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 193;
                  break;
               case 193:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 194;
                  break;
               case 194:
               case 203:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(195);
                  break;
               case 195:
                  if ((0x7e0000007eL & l) != 0L && kind > 55)
                     kind = 55;
                  break;
               case 196:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 197;
                  break;
               case 197:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 198;
                  break;
               case 198:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 199;
                  break;
               case 199:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 200;
                  break;
               case 200:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 201;
                  break;
               case 201:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 202;
                  break;
               case 202:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 203;
                  break;
               // Entry points for the fixed chains: state 0 queues 208, 211, 217 and 225
               // (jjnextStates[46..49]), 228 and 235 (44..45), or 239 and 249 (42..43). Each chain
               // then walks down one letter per state to an accepting state for kind 28 or 29.
               case 204:
                  if ((0x20000000200L & l) != 0L)
                     jjAddStates(46, 49);
                  break;
               case 205:
                  if ((0x20000000200L & l) != 0L && kind > 28)
                     kind = 28;
                  break;
               case 206:
               case 209:
                  if ((0x4000000040000L & l) != 0L)
                     jjCheckNAdd(205);
                  break;
               case 207:
                  if ((0x20000000200L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 206;
                  break;
               case 208:
                  if ((0x8000000080000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 207;
                  break;
               case 210:
                  if ((0x20000000200000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 209;
                  break;
               case 211:
                  if ((0x8000000080000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 210;
                  break;
               case 212:
                  if ((0x80000000800L & l) != 0L && kind > 28)
                     kind = 28;
                  break;
               case 213:
                  if ((0x400000004000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 212;
                  break;
               case 214:
                  if ((0x200000002L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 213;
                  break;
               case 215:
                  if ((0x100000001000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 214;
                  break;
               case 216:
                  if ((0x400000004L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 215;
                  break;
               case 217:
                  if ((0x8000000080000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 216;
                  break;
               case 218:
                  if ((0x100000001000L & l) != 0L && kind > 28)
                     kind = 28;
                  break;
               case 219:
                  if ((0x200000002L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 218;
                  break;
               case 220:
                  if ((0x4000000040000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 219;
                  break;
               case 221:
                  if ((0x2000000020L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 220;
                  break;
               case 222:
                  if ((0x10000000100000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 221;
                  break;
               case 223:
                  if ((0x20000000200L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 222;
                  break;
               case 224:
                  if ((0x100000001000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 223;
                  break;
               case 225:
                  if ((0x8000000080000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 224;
                  break;
               case 226:
                  if ((0x8000000080000L & l) != 0L)
                     jjAddStates(44, 45);
                  break;
               case 227:
                  if ((0x4000000040000L & l) != 0L && kind > 28)
                     kind = 28;
                  break;
               case 228:
                  if ((0x10000000100000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 227;
                  break;
               case 229:
                  if ((0x200000002000L & l) != 0L && kind > 29)
                     kind = 29;
                  break;
               case 230:
                  if ((0x4000000040000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 229;
                  break;
               case 231:
                  if ((0x2000000020L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 230;
                  break;
               case 232:
                  if ((0x10000000100000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 231;
                  break;
               case 233:
                  if ((0x2000000020L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 232;
                  break;
               case 234:
                  if ((0x200000002000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 233;
                  break;
               case 235:
                  if ((0x200000002L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 234;
                  break;
               case 236:
                  if ((0x100000001000L & l) != 0L)
                     jjAddStates(42, 43);
                  break;
               case 237:
                  if ((0x8000000080L & l) != 0L && kind > 28)
                     kind = 28;
                  break;
               case 238:
                  if ((0x400000004000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 237;
                  break;
               case 239:
                  if ((0x200000002L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 238;
                  break;
               case 240:
                  if ((0x8000000080000L & l) != 0L && kind > 29)
                     kind = 29;
                  break;
               case 241:
                  if ((0x2000000020L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 240;
                  break;
               case 242:
                  if ((0x10000000100L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 241;
                  break;
               case 243:
                  if ((0x800000008L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 242;
                  break;
               case 244:
                  if ((0x10000000100000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 243;
                  break;
               case 245:
                  if ((0x200000002L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 244;
                  break;
               case 246:
                  if ((0x200000002000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 245;
                  break;
               case 247:
                  if ((0x8000000080L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 246;
                  break;
               case 248:
                  if ((0x400000004000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 247;
                  break;
               case 249:
                  if ((0x200000002L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 248;
                  break;
               case 250:
                  if (curChar == 92)
                     jjAddStates(38, 41);
                  break;
               case 251:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 252;
                  break;
               case 252:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 253;
                  break;
               case 253:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 254;
                  break;
               case 254:
               case 263:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(255);
                  break;
               case 255:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(30, 33);
                  break;
               case 256:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 257;
                  break;
               case 257:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 258;
                  break;
               case 258:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 259;
                  break;
               case 259:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 260;
                  break;
               case 260:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 261;
                  break;
               case 261:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 262;
                  break;
               case 262:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 263;
                  break;
               case 264:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 265;
                  break;
               case 265:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 266;
                  break;
               case 266:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 267;
                  break;
               case 267:
               case 276:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(268);
                  break;
               case 268:
                  if ((0x7e0000007eL & l) == 0L)
                     break;
                  if (kind > 55)
                     kind = 55;
                  jjCheckNAddStates(27, 29);
                  break;
               case 269:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 270;
                  break;
               case 270:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 271;
                  break;
               case 271:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 272;
                  break;
               case 272:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 273;
                  break;
               case 273:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 274;
                  break;
               case 274:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 275;
                  break;
               case 275:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 276;
                  break;
               case 280:
                  if ((0x100000001000000L & l) != 0L)
                     jjCheckNAdd(281);
                  break;
               case 281:
                  if ((0x7e0000007eL & l) == 0L)
                     break;
                  if (kind > 39)
                     kind = 39;
                  jjCheckNAdd(281);
                  break;
               case 284:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(75, 76);
                  break;
               case 291:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(77, 78);
                  break;
               case 295:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(79, 80);
                  break;
               case 303:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(81, 82);
                  break;
               case 307:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(83, 84);
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else
      {
         // Characters above 127 are tested through tables rather than masks. hiByte picks a
         // per-block table, i1 and l1 locate hiByte itself, and i2 and l2 locate the low byte; for
         // example 0x3042 gives hiByte 48, i1 0, l1 1L << 48, i2 1 and l2 1L << 2.
         int hiByte = (int)(curChar >> 8);
         int i1 = hiByte >> 6;
         long l1 = 1L << (hiByte & 077);
         int i2 = (curChar & 0xff) >> 6;
         long l2 = 1L << (curChar & 077);
         do
         {
            switch(jjstateSet[--i])
            {
               // Both tests use jjCanMove_1, so a character it allows starts the prefix run and a
               // kind-55 run together, as a letter does in the range 64 to 127.
               case 0:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(30, 33);
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                  {
                     if (kind > 55)
                        kind = 55;
                     jjCheckNAddStates(27, 29);
                  }
                  break;
               case 1:
                  if (!jjCanMove_0(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 5)
                     kind = 5;
                  jjAddStates(16, 18);
                  break;
               case 22:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(23, 24);
                  break;
               case 23:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(23, 24);
                  break;
               case 39:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(30, 33);
                  break;
               case 40:
                  if (jjCanMove_3(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(21, 23);
                  break;
               case 41:
                  if (jjCanMove_3(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(42);
                  break;
               case 43:
                  if (!jjCanMove_1(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 34)
                     kind = 34;
                  jjCheckNAddStates(24, 26);
                  break;
               case 44:
                  if (jjCanMove_3(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(24, 26);
                  break;
               case 45:
                  if (jjCanMove_3(hiByte, i1, i2, l1, l2) && kind > 34)
                     kind = 34;
                  break;
               case 115:
                  if (!jjCanMove_1(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 35)
                     kind = 35;
                  jjCheckNAddTwoStates(116, 117);
                  break;
               case 116:
                  if (!jjCanMove_3(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 35)
                     kind = 35;
                  jjCheckNAddTwoStates(116, 117);
                  break;
               // Unlike the lower ranges, this branch queues 157 to 159 with jjAddStates, which
               // skips the duplicate check.
               case 157:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjAddStates(9, 11);
                  break;
               case 174:
                  if (!jjCanMove_1(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 55)
                     kind = 55;
                  jjCheckNAddStates(27, 29);
                  break;
               case 175:
                  if (jjCanMove_3(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(27, 29);
                  break;
               case 176:
                  if (jjCanMove_3(hiByte, i1, i2, l1, l2) && kind > 55)
                     kind = 55;
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      // Since positions only grow, recording every accepting character keeps the longest match,
      // with kind already the lowest kind accepted at that length; kind is reset for the next
      // character.
      if (kind != 0x7fffffff)
      {
         jjmatchedKind = kind;
         jjmatchedPos = curPos;
         kind = 0x7fffffff;
      }
      ++curPos;
      // Swaps halves. i takes the end of the new states, jjnewStateCnt moves to the old half's
      // base, and startsAt becomes the new half's base; if i equals that base, no state survived
      // and the scan ends. Example: after the first character, i = 310 + added, jjnewStateCnt = 0
      // and startsAt = 310.
      if ((i = jjnewStateCnt) == (startsAt = 310 - (jjnewStateCnt = startsAt)))
         break;
      // End of input stops the scan with the best match recorded so far.
      try { curChar = input_stream.readChar(); }
      catch(IOException e) { break; }
   }
   // The automaton matched more characters than the literal scan, so its kind stands and the
   // stream is already curPos characters past the token start.
   if (jjmatchedPos > strPos)
      return curPos;

   // The stream must end up as far as the farther of the two scans, because getNextToken backs up
   // relative to the returned count. Example: the literal scan read 4 (seenUpto 4) and the
   // automaton stopped at 2, so two more characters are read and 4 is returned.
   int toRet = Math.max(curPos, seenUpto);
   if (curPos < toRet)
   for (i = toRet - Math.min(curPos, seenUpto); i-- > 0; )
      try {
         curChar = input_stream.readChar();
      } catch (IOException e) {
         // SHOULD NOT HAPPEN
         throw new Error("Internal Error : Please send a bug report.");
      }

   // the literal match wins if it is longer, or equally long with a lower kind
   if (jjmatchedPos < strPos)
   {
      jjmatchedKind = strKind;
      jjmatchedPos = strPos;
   }
   else if (jjmatchedPos == strPos && jjmatchedKind > strKind)
      jjmatchedKind = strKind;

   return toRet;
}
/**
 * Successor lists addressed by index range through jjAddStates and the jjCheckNAddStates methods;
 * for example entries 0 to 4 are the states queued after a first character in state 0's first
 * mask.
 */
static final int[] jjnextStates = {
   299, 300, 301, 306, 307, 278, 279, 282, 287, 157, 158, 159, 43, 73, 22, 25, 1, 2, 
   4, 115, 131, 40, 41, 87, 44, 45, 46, 175, 176, 177, 40, 41, 42, 87, 288, 
   289, 294, 295, 251, 256, 264, 269, 239, 249, 228, 235, 208, 211, 217, 225, 
   26, 31, 47, 52, 60, 65, 74, 79, 88, 93, 101, 106, 118, 123, 132, 136, 
   154, 155, 160, 161, 166, 178, 183, 191, 196, 285, 286, 292, 293, 296, 297, 
   304, 305, 308, 309, 
};
/**
 * Kind-5 continuation characters above 127: chars in the 0x80 to 0xFF range and chars with other
 * high bytes according to jjbitVec8 are accepted.
 */
private static final boolean jjCanMove_0(int hiByte, int i1, int i2, long l1, long l2)
{
   // High byte 0 is decided per character through the low byte (i2, l2); any other high byte is
   // decided by l1 alone, so all 256 characters sharing that high byte are accepted or rejected
   // together.
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec0[i2] & l2) != 0L);
      default :
         if ((jjbitVec8[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Start-character test for the prefix run, kind 34, kind 35, kind 55 and the run after code 60.
 * High bytes 0, 3, 32, 33, 47, 48, 253 and 255 get a per-character table indexed by the low byte;
 * every other high byte is decided for its whole block by jjbitVec1.
 */
private static final boolean jjCanMove_1(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec3[i2] & l2) != 0L);
      case 3:
         return ((jjbitVec4[i2] & l2) != 0L);
      case 32:
         return ((jjbitVec5[i2] & l2) != 0L);
      case 33:
         return ((jjbitVec6[i2] & l2) != 0L);
      case 47:
         return ((jjbitVec7[i2] & l2) != 0L);
      case 48:
         return ((jjbitVec8[i2] & l2) != 0L);
      case 253:
         return ((jjbitVec9[i2] & l2) != 0L);
      case 255:
         return ((jjbitVec10[i2] & l2) != 0L);
      default :
         if ((jjbitVec1[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Uses the same tables as jjCanMove_0; it is the test for characters above 127 inside the run
 * after code 60 (state 23) and inside the kind-46 body (state 157).
 */
private static final boolean jjCanMove_2(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec0[i2] & l2) != 0L);
      default :
         if ((jjbitVec8[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Continuation test for states 40, 41, 44, 45, 116, 175 and 176. It matches jjCanMove_1 except
 * that high bytes 0, 3 and 32 use jjbitVec11, jjbitVec12 and jjbitVec13, so continuation
 * characters can differ from start characters only in those blocks.
 */
private static final boolean jjCanMove_3(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec11[i2] & l2) != 0L);
      case 3:
         return ((jjbitVec12[i2] & l2) != 0L);
      case 32:
         return ((jjbitVec13[i2] & l2) != 0L);
      case 33:
         return ((jjbitVec6[i2] & l2) != 0L);
      case 47:
         return ((jjbitVec7[i2] & l2) != 0L);
      case 48:
         return ((jjbitVec8[i2] & l2) != 0L);
      case 253:
         return ((jjbitVec9[i2] & l2) != 0L);
      case 255:
         return ((jjbitVec10[i2] & l2) != 0L);
      default :
         if ((jjbitVec1[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Indexed by kind: a non-null entry is that kind's fixed text and becomes the token image, while
 * null makes jjFillToken take the matched text from the stream.
 */
public static final String[] jjstrLiteralImages = {
"", null, null, null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, null, "a", null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, "\53", "\55", "\41\75", "\74\75", "\76\75", "\75", "\74", 
"\76", "\41", "\52", "\57", "\72", "\173", "\56", "\175", "\73", "\54", "\50", "\51", "\174\174", 
"\46\46", "\136\136", };
/**
 * Only one lexical state exists, so SwitchTo accepts only index 0.
 */
public static final String[] lexStateNames = {
   "DEFAULT", 
};
/**
 * Bit k & 63 of element k >> 6 marks kind k as a token returned to the parser. Kind 0, the
 * end-of-input kind, has its bit set.
 */
static final long[] jjtoToken = {
   0xff80599fffffffc1L, 0x3fffL, 
};
/**
 * Kinds 1 to 5 (bits 1 to 5 of 0x3e) are not returned as tokens; getNextToken discards them, apart
 * from those also marked in jjtoSpecial.
 */
static final long[] jjtoSkip = {
   0x3eL, 0x0L, 
};
/**
 * Only kind 5 is kept as a special token: getNextToken attaches it to the next token it returns
 * instead of dropping it.
 */
static final long[] jjtoSpecial = {
   0x20L, 0x0L, 
};
protected SimpleCharStream input_stream;
/**
 * One round stamp per automaton state, compared against jjround by jjCheckNAdd to avoid queuing a
 * state twice in one step.
 */
private final int[] jjrounds = new int[310];
/**
 * Twice the state count, because the automaton keeps the states of the current character and of
 * the next one in separate halves.
 */
private final int[] jjstateSet = new int[620];
/**
 * The character last read from input_stream, shared by the literal steps, the automaton and error
 * reporting.
 */
protected char curChar;
/**
 * Starts in lexical state 0 with no round stamps initialised; the int arrays are zero and jjround
 * starts at 0, so the first increment gives round 1, which no stamp holds yet.
 */
public sparqlParseTokenManager(SimpleCharStream stream){
   input_stream = stream;
}
/**
 * Validates lexState through SwitchTo, which throws for anything but 0.
 */
public sparqlParseTokenManager(SimpleCharStream stream, int lexState){
   this(stream);
   SwitchTo(lexState);
}
/**
 * Resets the match position, state count and lexical state and restamps every state, so a reused
 * instance carries nothing over from the previous stream.
 */
public void ReInit(SimpleCharStream stream)
{
   jjmatchedPos = jjnewStateCnt = 0;
   curLexState = defaultLexState;
   input_stream = stream;
   ReInitRounds();
}
/**
 * Sets every stamp to 0x80000000 and the round to 0x80000001, one above, so the stamps differ from
 * every round value reached before the next reset.
 */
private final void ReInitRounds()
{
   int i;
   jjround = 0x80000001;
   for (i = 310; i-- > 0;)
      jjrounds[i] = 0x80000000;
}
public void ReInit(SimpleCharStream stream, int lexState)
{
   ReInit(stream);
   SwitchTo(lexState);
}
/**
 * Any value other than 0 throws TokenMgrError and leaves curLexState as it was; 1 and -1 both
 * fail.
 */
public void SwitchTo(int lexState)
{
   if (lexState >= 1 || lexState < 0)
      throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", TokenMgrError.INVALID_LEXICAL_STATE);
   else
      curLexState = lexState;
}

/**
 * Builds the Token for jjmatchedKind from the stream's current token span; it must run before the
 * next BeginToken, since the image and line and column values are read from the stream at call
 * time.
 */
protected Token jjFillToken()
{
   final Token t;
   final String curTokenImage;
   final int beginLine;
   final int endLine;
   final int beginColumn;
   final int endColumn;
   // A kind with fixed text reuses the table string, so the token image is the same whatever
   // letter case the input used.
   String im = jjstrLiteralImages[jjmatchedKind];
   curTokenImage = (im == null) ? input_stream.GetImage() : im;
   beginLine = input_stream.getBeginLine();
   beginColumn = input_stream.getBeginColumn();
   endLine = input_stream.getEndLine();
   endColumn = input_stream.getEndColumn();
   // The kind is assigned again after newToken, so the token ends up with jjmatchedKind whatever
   // newToken sets.
   t = Token.newToken(jjmatchedKind);
   t.kind = jjmatchedKind;
   t.image = curTokenImage;

   t.beginLine = beginLine;
   t.endLine = endLine;
   t.beginColumn = beginColumn;
   t.endColumn = endColumn;

   return t;
}

/**
 * Lexical state in use and the one ReInit returns to; both are 0, the only valid state.
 */
int curLexState = 0;
int defaultLexState = 0;
/**
 * Append index into jjstateSet for the states of the next character.
 */
int jjnewStateCnt;
int jjround;
/**
 * jjmatchedPos is the index of the last character of the best match so far (0 for one character)
 * and jjmatchedKind its kind, 0x7fffffff meaning no match.
 */
int jjmatchedPos;
int jjmatchedKind;

/**
 * Returns the next token to the parser, looping past skipped kinds. Special tokens met on the way
 * are linked into a chain that hangs off the returned token. Input that matches no kind raises
 * TokenMgrError with the position of the failure.
 */
public Token getNextToken() 
{
  Token specialToken = null;
  Token matchedToken;
  int curPos = 0;

  EOFLoop :
  for (;;)
  {   
   try   
   {     
      // BeginToken marks the start of the token image and reads its first character. If no
      // character is left, the loop returns a kind-0 token carrying any special tokens collected
      // so far.
      curChar = input_stream.BeginToken();
   }     
   catch(IOException e)
   {        
      jjmatchedKind = 0;
      matchedToken = jjFillToken();
      matchedToken.specialToken = specialToken;
      return matchedToken;
   }
   // Clears the match before scanning, so that a kind still equal to 0x7fffffff afterwards means
   // nothing matched.
   jjmatchedKind = 0x7fffffff;
   jjmatchedPos = 0;
   curPos = jjMoveStringLiteralDfa0_0();
   if (jjmatchedKind != 0x7fffffff)
   {
      // curPos characters were read and the match covers jjmatchedPos + 1 of them, so the surplus
      // is pushed back; for example curPos 5 and jjmatchedPos 2 back up 2 characters.
      if (jjmatchedPos + 1 < curPos)
         input_stream.backup(curPos - jjmatchedPos - 1);
      // Same bit lookup as the tables use: jjmatchedKind >> 6 picks the long, jjmatchedKind & 077
      // the bit.
      if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L)
      {
         matchedToken = jjFillToken();
         matchedToken.specialToken = specialToken;
         return matchedToken;
      }
      else
      {
         if ((jjtoSpecial[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L)
         {
            // Each new special token points back to the previous one through specialToken, and the
            // previous one points forward through next. The variable always holds the newest, so
            // the returned token reaches the chain from its last element.
            matchedToken = jjFillToken();
            if (specialToken == null)
               specialToken = matchedToken;
            else
            {
               matchedToken.specialToken = specialToken;
               specialToken = (specialToken.next = matchedToken);
            }
         }
         // Skipped and special kinds restart the scan at the next character without returning.
         continue EOFLoop;
      }
   }

   // No kind matched, so the error is reported at the stream's end position, adjusted below for
   // end of input.
   int error_line = input_stream.getEndLine();
   int error_column = input_stream.getEndColumn();
   String error_after = null;
   boolean EOFSeen = false;
   // Reads one character ahead to find out whether input is exhausted; if not, the read is undone
   // right away.
   try { input_stream.readChar(); input_stream.backup(1); }
   catch (IOException e1) {
      EOFSeen = true;
      // At end of input the column is moved past curChar, or to column 0 of the next line if
      // curChar was code 10 or 13. The text read so far is included only if more than one
      // character was read.
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
      if (curChar == '\n' || curChar == '\r') {
         error_line++;
         error_column = 0;
      }
      else
         error_column++;
   }
   // Without end of input, one more character is backed up before GetImage, so the offending
   // character is left out of the text reported before it.
   if (!EOFSeen) {
      input_stream.backup(1);
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
   }
   // curChar, the character being examined when no state could continue, is passed to the error
   // along with the position and the preceding text.
   throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, TokenMgrError.LEXICAL_ERROR);
  }
}

}
