/*
 * Holds one string constant, PUBLIC, joined at compile time from concatenated literals.
 */
package org.bellaza.preview;

final class PatchKey {
    /**
     * The pieces form a single value and must be replaced together, since editing any one of them
     * changes the whole constant.
     */
    static final String PUBLIC = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA4aohB16ZwqCdPdpZfRCv4Sfl"
            + "6B8GM9JjgC1MwqstvWpGVeyD0FaDU3yTXCgGZprHVW5rJopnOO4SdIXi2jyehxrg"
            + "M5wH6P198k68wuf8AWHXiddS6uCiVYE4+OA98SVEP9yRsUoSWEwHGZGRoc7Sz5bA"
            + "Q1yYgOUYaDXRAjJShZDw7JuHCxjerZcHU19gS0K/hxf4i5L4DK14IWX+hE8L0JfD"
            + "9m8LwrvjhPtAkwE6nlcUyB1GoAU+F+s7jSPZ/sUTYrh1Tu4+ZuPUsxx1ZBuLe9/7"
            + "MgeLIKjISZahJM8JJqaN9NxNGeiW92zvpku8CHb2cfC67US7GRp+Xo0LfAqeAVnx"
            + "N8acDgMs7UT/Ls6vYWJLrfL7onT8wNi7dchOqytA620mp6LGy41/brtl5gBPfPuR"
            + "dIpwkj1EfnpiuKih4UTNlcfRlwEFXed4dyG6N+qMMnbzZJrmVNSduBY9r/920YYk"
            + "vtDqa3WjbwOaJzfzYnF8P7a7mBaLC9OPU3vxTPOfAgMBAAE=";
}
