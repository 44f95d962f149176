package kd.bos.form.field.events;

/** Stand-in for the report platform's listener called before a field's picker opens. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
