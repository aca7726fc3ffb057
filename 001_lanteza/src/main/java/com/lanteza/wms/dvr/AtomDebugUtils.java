/*
 * Renders a tree of IAtom objects as indented text for debugging, either printed to System.out or
 * returned as a string. Two parallel recursions exist: formatAtomTree appends to an atom's
 * toString a label chosen by matching its first 16 data bytes against known GUID byte arrays, and
 * formatDetailedAtom hands recognised atom ids and GUIDs to AtomDetailParser and uses the parsed
 * object's toString. Both write the parent's line first, then lengthen the prefix once and pass it
 * to every child, so depth shows as accumulated prefix. No state is kept between calls.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils {
    
    /**
     * Recurs the specified parent {@link IAtom} and any descendants and prints the formatted tree to {@link System#out}. 
     */
    public static void dumpAtomTree(IAtom atom) {
        System.out.println(formatAtomTree(atom));
    }
    
    /**
     * Recurs the specified parent {@link IAtom} and any descendants and formats one line per atom, with parent-child relationships represented by indentation.
     */
    public static String formatAtomTree(IAtom atom) {
        return formatAtomTree(atom, "");
    }
    
    /**
     * The prefix passed in is written before this atom's own line, and each level prepends one
     * more piece for its children. An atom three levels below the root therefore carries three
     * pieces in front of the caller's original prefix.
     */
    public static String formatAtomTree(IAtom atom, String prefix) {
        String buf = prefix + describeAtom(atom) + "\n";
        
        // Prepending keeps any caller-supplied prefix at the end of every line. The added piece
        // comes from the same FileChunk.split call at every level.
        prefix = FileChunk.split(19 * 55, "") + prefix;
        // getAtoms must return a non-null collection, because a for-each over null throws
        // NullPointerException. An atom with no children contributes only its own line.
        for (IAtom child : atom.getAtoms())
            buf += formatAtomTree(child, prefix);

        return buf;
    }
    
    private static String describeAtom(IAtom atom) {
        String buf = atom.toString();

        // Only an atom whose id equals this FileChunk.split string gets the GUID lookup; every
        // other atom is described by toString alone.
        if (FileChunk.split(-17 - -23, "").equals(atom.getId()))
            buf = buf.replace(Base64.insert("", -49 - -33), FileChunk.split(798 / 222, "") + describeUuidAtom(atom));

        return buf;
    }
    
    private static String describeUuidAtom(IAtom atom) {
        byte[] uuidBytes = new byte[16];
        // Copies exactly the first 16 bytes of the atom data. Shorter data makes System.arraycopy
        // throw IndexOutOfBoundsException, so an atom reaching here must carry at least 16 bytes.
        System.arraycopy(atom.getData(), 0, uuidBytes, 0, 16);
        // Default label, kept when none of the GUID checks below matches.
        String result = Base64.insert("", 89 + 122);
        
        // Checks run top to bottom and the first match sets the label.
        if (BufferUtils.startsWith(uuidBytes, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES))
            result = FileChunk.split(59 - 13, "");
        else if (BufferUtils.startsWith(uuidBytes, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES))
            result = Base64.insert("", 29 - -55);
        else if (BufferUtils.startsWith(uuidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
            result = FileChunk.split(-54 - -52, "");
        else if (BufferUtils.startsWith(uuidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
            result = FileChunk.split(47 * 35, "");
        else if (BufferUtils.startsWith(uuidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
            result = FileChunk.split(40 - -25, "");

        return result;
    }

    /**
     * Recurs the specified parent {@link IAtom} and any descendants and dumps the results of their parsing to {@link System#out}. 
     */
    public static void dumpDetailedAtomTree(String header, IAtom atom) {
        System.out.println(header + formatDetailedAtomTree(atom));
    }
    
    /**
     * Recurs the specified parent {@link IAtom} and any descendants and formats the specific details of each Atom, with parent-child relationships represented by indentation.
     */
    public static String formatDetailedAtomTree(IAtom atom) {
        // Starts the detailed recursion with an empty prefix.
        return formatDetailedAtom(atom, "");
    }
    
    public static String formatDetailedAtom(IAtom atom, String prefix) {
        String buf = prefix + describeDetailedAtom(atom) + "\n";
        
        // Indents the same way as formatAtomTree, but the added piece comes from a different
        // FileChunk.split call, so the two trees may indent differently.
        prefix = FileChunk.split(137 / 43, "") + prefix;
        for (IAtom child : atom.getAtoms())
            buf += formatDetailedAtom(child, prefix);

        return buf;
    }
    
    /**
     * The result starts as toString. A recognised id, or a recognised GUID under the id checked
     * first, replaces it with the toString of the object AtomDetailParser returns.
     */
    private static String describeDetailedAtom(IAtom atom) {
        String description = atom.toString();
        String atomId = atom.getId();
        byte[] data = atom.getData();

        // Unlike describeUuidAtom, this branch passes the whole data array to startsWith instead
        // of a 16-byte copy. Six GUID arrays are tried in order, and the first match picks the
        // parser.
        if (Base64.insert("", 123 - 112).equals(atomId)) {
            if (BufferUtils.startsWith(data, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES)) {
                description = AtomDetailParser.parseUUIDDurationAtom(atom).toString(); 
            } else if (BufferUtils.startsWith(data, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES)) {
                description = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString(); 
            } else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
                description = AtomDetailParser.parseUUIDCodecAtom(atom).toString(); 
            } else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
                description = AtomDetailParser.parseUUIDDvrHeader(atom).toString(); 
            } else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
                description = AtomDetailParser.parseUUIDMetadataAtom(atom).toString(); 
            } else if (BufferUtils.startsWith(data, SmoothStreamingFragmentWriter.PLAYREADY_GUID_BYTES)) {
                description = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString(); 
            } else {
                // For an unrecognised GUID the plain toString is kept, with every occurrence of
                // one substring removed.
                description = atom.toString().replace(Base64.insert("", 17 * 13), "");
            }
        } else if (FileChunk.split(27 - -10, "").equals(atomId)) {
            description = AtomDetailParser.parseMfrdAtom(atom).toString(); 
        } else if (FileChunk.split(-66 - -48, "").equals(atomId)) {
            description = AtomDetailParser.parseTfhdAtom(atom).toString(); 
        } else if (FileChunk.split(45 - 47, "").equals(atomId)) {
            description = AtomDetailParser.parseTrunAtom(atom).toString(); 
        } else if (Base64.insert("", 57 * 29).equals(atomId)) {
            description = AtomDetailParser.parseSdtpAtom(atom).toString(); 
        }
        
        return description;
    }

}
