package com.ralledor.sensors.teplocom.vkt7;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Element tables. The property elements are those Vkt7DataGather reads: measure units 44-56 and
 * precisions 57, 59-66 and 69-76. No value addresses are fixed elsewhere, so this plain table
 * numbers from 0 the eight kinds whose unit and precision readMandatoryProperties reads, in its
 * order (t, G, V, M, P, Qo, QntHI, Qnt, the Properties fields of Vkt7DataGather), each scaled by
 * the precision at the same place in that list, and adds the special elements 77-81 that
 * extractAndSaveData decodes. Every value element serves the current, total and archive values
 * alike: the meter's active element list decides which ones it has.
 */
public class Elements {

    private static final String[] KINDS = {"t", "G", "V", "M", "P", "Qo", "QntHI", "Qnt"};
    /**
     * KIND_PRECISIONS[i] is the precision element for KINDS[i], so both arrays must keep the same
     * length and order. For example, kind 4 (P) is scaled by element 66.
     */
    private static final int[] KIND_PRECISIONS = {57, 59, 60, 61, 66, 70, 69, 76};

    public static final Set<Integer> MEASURE_UNITS_ELEMENTS = new HashSet<>();
    public static final Set<Integer> PRECISION_ELEMENTS = new HashSet<>();
    public static final Map<Integer, Integer> PRECISION_TYPES = new HashMap<>();
    public static final Map<Integer, String> ELEMENT_NAMES = new HashMap<>();
    /**
     * These three sets are one live key view of ELEMENT_NAMES, not copies. Any name added shows up
     * in all three, and removing through any of them removes the name.
     */
    public static final Set<Integer> CURRENT_VALUES = ELEMENT_NAMES.keySet();
    public static final Set<Integer> TOTAL_VALUES = ELEMENT_NAMES.keySet();
    public static final Set<Integer> ARCHIVE_VALUES = ELEMENT_NAMES.keySet();

    static {
        for (int address = 44; address <= 56; address++) {
            MEASURE_UNITS_ELEMENTS.add(address);
        }
        for (int address = 57; address <= 76; address++) {
            // 57 to 76 without 58, 67 and 68 gives 17 precision elements.
            if (address != 58 && address != 67 && address != 68) {
                PRECISION_ELEMENTS.add(address);
            }
        }
        // Kind keys 0 to 7 stay clear of the special elements 77 to 81, which share ELEMENT_NAMES.
        for (int kind = 0; kind < KINDS.length; kind++) {
            ELEMENT_NAMES.put(kind, KINDS[kind]);
            PRECISION_TYPES.put(kind, KIND_PRECISIONS[kind]);
        }
        for (int address = 77; address <= 81; address++) {
            ELEMENT_NAMES.put(address, "element " + address);
        }
    }
}
