/*
 * Defines a console listener that prints each success response, or the code after "error --> ",
 * plus an entry point whose body is empty.
 */
package com.fenteria.router;

public class MAIN {
    private static CommandResultListener resultListener = new CommandResultListener() {
        @Override
        public void success(String response) {
            System.out.println(response);
        }

        @Override
        public void fail(int statusCode) {
            System.out.println("error --> " + statusCode);

        }
    };

    public static void main(String[] args) {
    }
}
