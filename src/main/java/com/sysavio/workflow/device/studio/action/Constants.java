/*
 * Defines 23 string codes that share one prefix and are numbered 01 to 23 in declaration order,
 * then gathers them into a single list in that same order.
 */
package com.sysavio.workflow.device.studio.action;

import java.util.Arrays;
import java.util.List;

public interface Constants {
    /**
     * Interface fields are implicitly public static final, and the codes run 01VF01 through 01VF23
     * with no gaps or repeats.
     */
    String COPY_STRING_VARIABLES = "01VF01";
    String COPY_INT_VARIABLES = "01VF02";
    String ADD_STRING_TO_LIST = "01VF03";
    String ADD_UNIQUE_STRING_TO_LIST = "01VF04";
    String DELETE_STRING_FROM_LIST = "01VF05";
    String DELETE_ITEM_FROM_LIST_AT_INDEX = "01VF06";
    String COPY_MIXED_VARIABLES = "01VF07";
    String COPY_LIST_VARIABLE = "01VF08";
    String COPY_STRING_VARIABLE = "01VF09";
    String LIST_CONTAINS = "01VF10";
    String STRING_TO_URL = "01VF11";
    String JOIN_LIST = "01VF12";
    String LOG_VARIABLE = "01VF13";
    String TRIGGER_TEMPLATE = "01VF14";
    String GET_MAP_VALUE_FROM_LIST = "01VF15";
    String PUT_MAP_VALUE_INTO_LIST = "01VF16";
    String SORT_LIST = "01VF17";
    String DELETE_FROM_LIST = "01VF18";
    String REVERSE_LIST = "01VF19";
    String CONVERT_STRING_TO_MAP = "01VF20";
    String CONVERT_MAP_TO_STRING = "01VF21";
    String ADD_OR_UPDATE_MAP_ENTRY = "01VF22";
    String COMBINE_LISTS = "01VF23";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException. Index i holds code number i+1; for example, index 22 is
     * COMBINE_LISTS. A code declared above but not added here will not appear in this list.
     */
    List<String> MESSAGE_LIST = Arrays.asList(
            COPY_STRING_VARIABLES, COPY_INT_VARIABLES, ADD_STRING_TO_LIST, ADD_UNIQUE_STRING_TO_LIST, DELETE_STRING_FROM_LIST, DELETE_ITEM_FROM_LIST_AT_INDEX,
            COPY_MIXED_VARIABLES, COPY_LIST_VARIABLE, COPY_STRING_VARIABLE, LIST_CONTAINS, STRING_TO_URL, JOIN_LIST, LOG_VARIABLE, TRIGGER_TEMPLATE, GET_MAP_VALUE_FROM_LIST,
            PUT_MAP_VALUE_INTO_LIST, SORT_LIST, DELETE_FROM_LIST, REVERSE_LIST, CONVERT_STRING_TO_MAP, CONVERT_MAP_TO_STRING, ADD_OR_UPDATE_MAP_ENTRY, COMBINE_LISTS
    );
}
