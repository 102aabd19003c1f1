/*
 * Reads the knowledge base: the root category, a category from an offset, one article, and a paged
 * search. Every call sends the locale as "lang" and teamId as "kbId"; Retrofit leaves a null query
 * value out of the URL.
 */
package com.dranebex.core.network.api

import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

internal interface KusPublicKbApi {
    @GET(KusApiPaths.KB_ROOT_CATEGORY)
    suspend fun getRootCategory(
        @Query("lang") locale: String,
        @Query("kbId") teamId: String?
    ): KusKbCategory

    @GET(KusApiPaths.KB_CATEGORY)
    suspend fun getCategory(
        @Path("categoryId") categoryId: String,
        @Query("offset") offset: Int,
        @Query("lang") locale: String,
        @Query("kbId") teamId: String?
    ): KusKbCategory

    @GET(KusApiPaths.KB_ARTICLE)
    suspend fun getArticle(
        @Path("articleId") articleId: String,
        @Query("lang") locale: String,
        @Query("kbId") teamId: String?
    ): KusKbArticle

    /**
     * page and pageSize are also omitted from the query when null.
     */
    @GET(KusApiPaths.KB_SEARCH)
    suspend fun searchArticles(
        @Query("term") query: String,
        @Query("lang") locale: String,
        @Query("kbId") teamId: String?,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): List<KusKbArticle>
}
