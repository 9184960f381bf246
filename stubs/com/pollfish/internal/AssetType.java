/*
 * Stand-in for the survey service client's asset type (com.pollfish.internal), which no registry
 * serves.
 */
package com.pollfish.internal;

public enum AssetType {
    WEB_ASSET
}
