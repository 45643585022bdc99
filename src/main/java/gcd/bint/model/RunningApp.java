/*
 * Immutable pair of a process id and a process name, with Lombok getters.
 */
package gcd.bint.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A running process: its id and name.
 */
@Getter
@AllArgsConstructor
public class RunningApp {
    private final int pid;
    private final String processName;
}
