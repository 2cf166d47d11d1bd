/*
 * Plain holder for a comment's user and a status defaulting to 1.
 */
package com.adobe.fmdita.collab.review;

public class Comment {
    public String user;
    public int status =1;

}
