package com.zenrivio.sc.fileinfo;

/**
 * The storage cleaner's holder of file details; the cleaner only creates it.
 */
public class FileInfoManager {
}
