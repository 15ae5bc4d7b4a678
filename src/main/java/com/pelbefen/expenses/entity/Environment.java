/*
 * Holds one System and one User together. The constructor sets both.
 */
package com.pelbefen.expenses.entity;

public class Environment {

    public Environment(System system, User user) {
        this.system = system;
        this.user = user;
    }

    public System system;
    public User user;
}
