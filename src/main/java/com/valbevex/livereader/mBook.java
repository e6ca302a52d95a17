/*
 * Data holder for one book's name, author, description, genre and id.
 */
package com.valbevex.livereader;

public class mBook {
    String name;
    String author;
    String desc;
    String genre;
    String book_id;
}
