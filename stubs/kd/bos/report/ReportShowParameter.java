package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** Stand-in for the report platform's report form opening parameters. */
public class ReportShowParameter extends FormShowParameter {
}
