package com.opera.max.cache;

// Posted once DatabaseManager has opened the database.
public class PostOpenTask {
}
