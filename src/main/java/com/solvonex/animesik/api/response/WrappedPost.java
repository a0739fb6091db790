/*
 * Serializable wrapper for one post, set at construction and read through getPost.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class WrappedPost implements Serializable {

    private Post post;

    public WrappedPost(Post post) {
        this.post = post;
    }

    public Post getPost() {
        return post;
    }
}
