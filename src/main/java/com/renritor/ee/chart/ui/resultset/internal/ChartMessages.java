/*
 * Holds localized chart UI strings as public static fields that the Eclipse NLS loader fills in
 * when the class is initialized. The static block passes the class's fully qualified name as the
 * bundle base name, so a properties file with that name beside the class supplies the values. Each
 * value is matched to a field by the field's exact name. Callers read the fields directly, so the
 * loading has finished before any field is read.
 */
package com.renritor.ee.chart.ui.resultset.internal;

import org.eclipse.osgi.util.NLS;

public final class ChartMessages {

	/**
	 * These fields must stay public, static and non-final so that NLS can assign them by
	 * reflection. Renaming a field means renaming its key in the properties file as well.
	 */
	public static String chart_settings_title;
	public static String chart_type_label;
	public static String chart_type_column;
	public static String chart_type_bar;
	public static String chart_type_pie;
	public static String chart_type_line;
	public static String chart_type_area;
	public static String chart_dimensions;
	public static String chart_dimension_field;
	public static String chart_dimension_title;
	public static String chart_breakdown;
	public static String chart_measures;
	public static String chart_advanced;
	public static String chart_options;
	public static String chart_show_values;
	public static String chart_show_range_selector;
	public static String chart_use_dictionary;
	public static String chart_edit_dictionary;
	public static String chart_extract_numbers;
	public static String chart_extract_numbers_tooltip;
	public static String chart_ordering;
	public static String chart_dimension_order;
	public static String chart_sort_measure;
	public static String chart_value_order;
	public static String chart_ordering_tooltip;
	public static String chart_none;
	public static String chart_measure_with_aggregation;
	public static String chart_measures_tooltip;
	public static String chart_measure_field;
	public static String chart_measure_title;
	public static String chart_measure_aggregation;
	public static String chart_add_measure;
	public static String chart_remove_measure;
	public static String chart_group_measures;
	public static String chart_ungroup_measures;
	public static String chart_stack_group;
	public static String chart_add_ungrouped_measure;
	public static String chart_add_grouped_measure;
	public static String chart_unavailable_field;
	public static String chart_action_tooltip;
	public static String chart_select_field;
	public static String chart_aggregate_sum;
	public static String chart_aggregate_avg;
	public static String chart_aggregate_min;
	public static String chart_aggregate_max;
	public static String chart_aggregate_first;
	public static String chart_aggregate_last;
	public static String chart_aggregate_count;
	public static String chart_validation_dimension;
	public static String chart_validation_measures;
	public static String chart_validation_measure_field;
	public static String chart_validation_unique_fields;
	public static String chart_validation_regex_required;
	public static String chart_validation_regex_invalid;
	public static String chart_validation_breakdown;
	public static String chart_validation_breakdown_stacks;
	public static String chart_validation_sort_measure;
	public static String chart_validation_row_count;
	public static String chart_menu_view_as;
	public static String chart_menu_export_as;
	public static String chart_menu_settings;
	public static String chart_export_save_as;
	public static String chart_export_error_title;
	public static String chart_export_error_message;
	public static String chart_export_default_name;

	static {
		// Runs once during class initialization, before any field can be read, and fills in the
		// fields from the bundle.
		NLS.initializeMessages(ChartMessages.class.getName(), ChartMessages.class);
	}

	/**
	 * The private constructor prevents instances, because the class exposes only static message
	 * fields.
	 */
	private ChartMessages() {
	}
}
