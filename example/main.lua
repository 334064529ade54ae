-- Uses each function of plugin.camera: the supported sizes, a few frames' size and first pixel, then stop.
local camera = require "plugin.camera"

for _, front in ipairs({false, true}) do
    local sizes = {}
    for _, size in ipairs(camera.getSupportedSizes(front) or {}) do
        sizes[#sizes + 1] = size[1] .. "x" .. size[2]
    end
    print((front and "front" or "back") .. " camera sizes: " .. table.concat(sizes, ", "))
end

camera.start{width = 640, height = 480, useFrontCamera = false, orientation = "portrait"}

local frames = 0

local function onEnterFrame()
    local width, height = camera.getSize()
    if not width then
        return
    end
    frames = frames + 1
    local texture = camera.newTexture()
    print(("frame %d: %dx%d, first pixel (r, g, b, a) %d %d %d %d"):format(frames, width, height, texture:pixel(0, 0)))
    if frames == 3 then
        camera.stop()
        print("after stop, getSize returns " .. select("#", camera.getSize()) .. " values")
        Runtime:removeEventListener("enterFrame", onEnterFrame)
    end
end

Runtime:addEventListener("enterFrame", onEnterFrame)
