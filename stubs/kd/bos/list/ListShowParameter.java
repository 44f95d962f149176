package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in for the report platform's picker list opening parameters, with the list's filter. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
