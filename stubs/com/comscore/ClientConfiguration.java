package com.comscore;

/** Stand-in for the Comscore SDK's client configuration base (not served here). */
public class ClientConfiguration {
    ClientConfiguration() {
    }
}
