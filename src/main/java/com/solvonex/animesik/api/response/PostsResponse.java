/*
 * Wraps the post list of a page response, returned unchanged by getPosts.
 */
package com.solvonex.animesik.api.response;

import java.util.List;

public class PostsResponse {
    private List<Post> posts;

    public List<Post> getPosts() {
        return posts;
    }
}
