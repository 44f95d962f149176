package kd.bos.algo;

/** Stand-in for the report platform's join kinds; the stand-in engine joins LEFT. */
public enum JoinType {
    LEFT
}
