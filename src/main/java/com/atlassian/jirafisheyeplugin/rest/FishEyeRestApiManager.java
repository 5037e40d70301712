package com.atlassian.jirafisheyeplugin.rest;

import java.io.IOException;
import java.util.List;

import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.rest.command.RestCommand;
import com.atlassian.jirafisheyeplugin.rest.response.ResponseParser;

/**
 * Sends requests to FishEye/Crucible servers through their application links and parses the
 * XML answers.
 */
public interface FishEyeRestApiManager
{
    /**
     * @return what the parser reads from the instance's answer to the command
     */
    List callFisheye(FishEyeInstance instance, RestCommand command, ResponseParser parser) throws IOException;

    /**
     * Sends the command to the repository's instance, with the repository's name as the "rep"
     * parameter.
     */
    List callFisheye(FishEyeRepository repository, RestCommand command, ResponseParser parser) throws IOException;
}
