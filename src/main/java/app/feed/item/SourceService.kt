/*
 * Service names stored as lower-case constants; valueOf is case-sensitive, so lookups must use
 * these exact spellings.
 */
package app.feed.item

enum class SourceService {
    facebook,
    factiva,
    fivehundredpx,
    flickr,
    flipboard,
    ft,
    googleplus,
    googlereader,
    instagram,
    instapaper,
    linkedin,
    mastodon,
    nytimes,
    pixelfed,
    readitlater,
    readability,
    renren,
    soundcloud,
    tumblr,
    twitter,
    weibo,
    wsj,
    youtube,
    samsung,
    wechat,
    thanks
}
