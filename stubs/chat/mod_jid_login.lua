-- Stand-in for the app's chat server: a prosody module loaded by prosody.cfg.lua.in. The app's chat
-- client gives SASL (PLAIN or SCRAM) the user name "<uid>@<domain>/<resource>", where prosody only
-- takes "<uid>". For this host's domain the account name is the part before "@"; any other form is
-- checked as prosody always does.
local nodeprep = require "util.encodings".stringprep.nodeprep;
local nameprep = require "util.encodings".stringprep.nameprep;

local host = module.host;

local function account_name(username)
	local node, domain = username:match("^([^@/]+)@([^/]+)");
	if node and nameprep(domain) == host then
		username = node;
	end
	return nodeprep(username);
end

-- mod_saslauth makes the session's SASL handler while it offers the stream features; this runs after it.
module:hook("stream-features", function(event)
	local handler = event.origin.sasl_handler;
	if handler and handler.profile then
		handler.profile.nodeprep = account_name;
	end
end, -10);
