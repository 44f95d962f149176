package kd.bos.dataentity.resource;

/** Stand-in for the report platform's text resources: the default text, formatted with the arguments. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
